/*
 * Lists stored sounds in the platform's one-text row, each row labelled with its sounds_name
 * instead of the item's toString.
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
 * One row per stored sound, labelled with its sounds_name.
 */
public class SoundListAdapter extends ArrayAdapter<BikeList> {

    public SoundListAdapter(Context context, ArrayList<BikeList> sounds) {
        super(context, android.R.layout.simple_list_item_1, sounds);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter reuses convertView when one is given. The cast holds because
        // simple_list_item_1 is a single TextView.
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getSounds_name());
        return row;
    }
}
