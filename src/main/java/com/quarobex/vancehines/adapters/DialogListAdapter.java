package com.quarobex.vancehines.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * One row per buy-now link in the Buy Now dialog.
 */
public class DialogListAdapter extends ArrayAdapter<String> {

    public DialogListAdapter(Context context, ArrayList<String> links) {
        super(context, android.R.layout.simple_list_item_1, links);
    }
}
