/*
 * Shows a swipeable set of images in a ViewPager, one page per BikeList entry, each decoded from
 * the base64 text that getImage returns. instantiateItem inflates viewpager_item and adds it to
 * the pager, and destroyItem removes it, so the layout's root must be a RelativeLayout for the
 * casts there and in isViewFromObject to hold.
 */
package com.quarobex.vancehines.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quarobex.sounds.R;
import com.quarobex.vancehines.models.BikeList;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {
    Context context;
    ArrayList<BikeList> imageUrl;
    LayoutInflater inflater;

    public ViewPagerAdapter(Context context, ArrayList<BikeList> imageUrl) {
        this.context = context;
        this.imageUrl = imageUrl;
    }

    @Override
    public int getCount() {
        // The list is held by reference, so the pager sees a changed size only after
        // notifyDataSetChanged is called.
        return imageUrl.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Any failure here, such as a position out of range, returns null and adds no page. A null
        // image becomes the text "null" through String.valueOf, which decodes to no bitmap and
        // leaves the ImageView empty.
        try {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.viewpager_item, container, false);

            // Locate the ImageView in viewpager_item.xml
            ImageView imageView = itemView.findViewById(R.id.photo);
            // Decode the base64 encoded image into a bitmap
            imageView.setImageBitmap(decodeBase64(String.valueOf(imageUrl.get(position).getImage())));

            ((ViewPager) container).addView(itemView);
            return itemView;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }


    public static Bitmap decodeBase64(String input) {
        try {
            // Returns null on malformed base64 and on bytes BitmapFactory cannot decode.
            byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
            return BitmapFactory
                    .decodeByteArray(decodedByte, 0, decodedByte.length);
        } catch (Exception e) {
            return null;
        }
    }
}
