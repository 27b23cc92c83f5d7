/*
 * Lists bike categories by name in the platform's one-text row. A null list is replaced by an
 * empty one, so the list simply shows no rows.
 */
package com.quarobex.vancehines.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quarobex.vancehines.models.BikeList;

import java.util.ArrayList;

/**
 * One row per bike category, showing its name. A null list shows no rows.
 */
public class BikeCategoriesAdapter extends ArrayAdapter<BikeList> {

    public BikeCategoriesAdapter(Context context, ArrayList<BikeList> categories) {
        super(context, android.R.layout.simple_list_item_1, categories != null ? categories : new ArrayList<BikeList>());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter reuses or inflates the row and sets its text from toString. The text is
        // then replaced with the bike name.
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getBikeName());
        return row;
    }
}
