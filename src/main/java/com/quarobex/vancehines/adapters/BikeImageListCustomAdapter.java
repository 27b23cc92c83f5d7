package com.quarobex.vancehines.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarobex.sounds.R;
import com.quarobex.vancehines.models.BikeList;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import timber.log.Timber;

/**
 * One row per bike model with its picture and name. With imageLoadType 0 (rows read from the
 * database) bikeImageUrl holds the picture as base64; with 1 (rows fresh from the server) it is the
 * picture's URL, downloaded off the UI thread. A null list shows no rows.
 */
public class BikeImageListCustomAdapter extends ArrayAdapter<BikeList> {

    private static final int IMAGE_LOAD_TYPE_BITMAP = 0;
    private final int imageLoadType;

    public BikeImageListCustomAdapter(Context context, List<BikeList> bikeModels, int imageLoadType) {
        super(context, R.layout.bike_image_list_item, bikeModels != null ? bikeModels : new ArrayList<BikeList>());
        this.imageLoadType = imageLoadType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.bike_image_list_item, parent, false);
        BikeList bike = getItem(position);
        ((TextView) row.findViewById(R.id.bike_name)).setText(bike.getBikeName());
        final ImageView image = row.findViewById(R.id.bike_image);
        final String picture = bike.getBikeImageUrl();
        // The tag names the picture this row shows now, so a recycled row drops a late download.
        image.setTag(picture);
        image.setImageDrawable(null);
        if (imageLoadType == IMAGE_LOAD_TYPE_BITMAP) {
            image.setImageBitmap(ViewPagerAdapter.decodeBase64(picture));
        } else {
            Observable.fromCallable(() -> {
                try (InputStream input = new URL(picture).openStream()) {
                    return BitmapFactory.decodeStream(input);
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Bitmap bitmap) -> {
                        if (picture.equals(image.getTag())) {
                            image.setImageBitmap(bitmap);
                        }
                    }, Timber::d);
        }
        return row;
    }
}
