/*
 * Turns a cursor with a "name" column into search-suggestion rows: each row view is inflated once
 * from a layout and then rebound, with its text view showing that row's name. Flags 0 mean the
 * adapter registers no content observer and never requeries.
 */
package com.quarobex.adapter

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.cursoradapter.widget.CursorAdapter
import com.quarobex.sounds.R

class SearchAdapter(
    context: Context?, cursor: Cursor?
) : CursorAdapter(context, cursor, 0) {
    private val layoutInflater: LayoutInflater?

    override fun newView(context: Context?, cursor: Cursor?, parent: ViewGroup?): View? {
        return layoutInflater?.inflate(R.layout.view_searchview_item, parent, false)
    }

    override fun bindView(view: View?, context: Context?, cursor: Cursor?) {
        val tvSearch = view?.findViewById<AppCompatTextView>(R.id.view_search_item)
        if (tvSearch != null) {
            // getColumnIndexOrThrow throws if the cursor has no "name" column, so every cursor
            // given to this adapter must have one.
            tvSearch.text = cursor?.getString(cursor.getColumnIndexOrThrow("name"))
        }
    }

    init {
        layoutInflater =
            context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }
}
