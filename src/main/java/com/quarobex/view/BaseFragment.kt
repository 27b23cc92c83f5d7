/*
 * Builds the toolbar search used by fragments that extend this class: the menu is inflated and its
 * SearchView restyled, then every bike name is loaded into a cursor that feeds SearchAdapter.
 * Typing filters the names into a new cursor, and tapping a suggestion submits it as the query.
 * Submitting replaces the fragment container with a BikeListFragment that carries the keyword. All
 * Rx work goes into mCompositeDisposable, which subclasses also use and which onStop clears.
 */
package com.quarobex.view

import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Color
import android.os.Bundle
import android.provider.BaseColumns
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import com.quarobex.adapter.SearchAdapter
import com.quarobex.sounds.R
import com.quarobex.vancehines.adapters.DBAdapter
import com.quarobex.vancehines.models.BikeList
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import timber.log.Timber

open class BaseFragment : Fragment() {
    /**
     * It is protected so subclasses can add their own loads, and it is cleared rather than
     * disposed in onStop so it still accepts new subscriptions after the fragment restarts.
     */
    protected val mCompositeDisposable = CompositeDisposable()
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first stops the toolbar from holding two copies of each item when the menu is
        // created again.
        menu.clear()
        activity?.menuInflater?.inflate(R.menu.main_toolbar, menu)

        val item = menu.findItem(R.id.menu_search)
        var searchView = item?.actionView as SearchView
        searchView.queryHint = getString(R.string.msg_search_query_hint)
        val textView =
            searchView.findViewById<AutoCompleteTextView>(androidx.appcompat.R.id.search_src_text)
        // A threshold of 1 shows suggestions after the first typed character instead of
        // AutoCompleteTextView's default of two.
        textView.threshold = 1

        // Opens the field already expanded instead of as a collapsed search icon.
        searchView.onActionViewExpanded()

        val bar = searchView.findViewById<View>(androidx.appcompat.R.id.search_plate)
        if (bar != null) {
            bar.setBackgroundColor(Color.DKGRAY)
            val autocompletetextview =
                bar.findViewById<View>(androidx.appcompat.R.id.search_src_text) as TextView
            autocompletetextview.setTextColor(Color.WHITE)
            autocompletetextview.setHintTextColor(Color.GRAY)
        }
        try {
            val cursorAdapter = SearchAdapter(context, null)
            var bikeItems: ArrayList<BikeList> = ArrayList()

            val disposable =
                Observable.fromCallable {
                    bikeItems = DBAdapter.getBikeList()
                    // Each bike becomes one row whose _id is its index in the list, so three bikes
                    // give ids 0, 1 and 2; CursorAdapter needs the _id column.
                    val cursor = MatrixCursor(
                        arrayOf<String>(
                            BaseColumns._ID,
                            "name"
                        )
                    )
                    for (i in bikeItems.indices) {
                        cursor.newRow()?.add(i)?.add(bikeItems[i].bikeName)
                    }
                    cursor
                }
                    .observeOn(
                        AndroidSchedulers.mainThread()
                    )
                    .subscribe { cursor ->
                        cursorAdapter.swapCursor(cursor)
                        // The adapter is attached only once its first cursor has arrived on the
                        // main thread.
                        searchView.suggestionsAdapter = cursorAdapter
                    }
            mCompositeDisposable.add(disposable)

            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    val bikeListBundle = Bundle()
                    // BikeListFragment reads these keys; a non-empty SEARCH_KEYWORD makes it
                    // search the local database instead of loading a category.
                    bikeListBundle.putString("BIKE_CATEGORY", "Search Result")
                    bikeListBundle.putString("SEARCH_KEYWORD", query)
                    val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
                    val fragment: Fragment = BikeListFragment()
                    fragment.arguments = bikeListBundle
                    fragmentTransaction?.replace(R.id.fragment_container, fragment)
                    fragmentTransaction?.addToBackStack(null)
                    fragmentTransaction?.commit()
                    // Returning false lets SearchView run its own submit handling as well, after
                    // the transaction is committed.
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    val cursor =
                        MatrixCursor(
                            arrayOf<String>(
                                BaseColumns._ID,
                                "name"
                            )
                        )
                    // A null text leaves the cursor empty, so the suggestion list clears.
                    if (newText != null) {
                        bikeItems = DBAdapter.getBikeList()
                        for (i in bikeItems.indices) {
                            // Case-insensitive substring match: "sp" keeps "Sport" and "Display".
                            // Rows keep the index in the full list as _id, so if only bikes 0 and
                            // 3 match, the ids are 0 and 3.
                            if (bikeItems[i].bikeName.contains(newText, true)) {
                                cursor.addRow(arrayOf(i, bikeItems[i].bikeName))
                            }
                        }
                    }
                    // changeCursor closes the previous cursor, unlike the swapCursor used for the
                    // first load.
                    cursorAdapter.changeCursor(cursor)
                    return true
                }
            })

            searchView.setOnSuggestionListener(object : SearchView.OnSuggestionListener {
                override fun onSuggestionSelect(i: Int): Boolean {
                    return false
                }

                override fun onSuggestionClick(i: Int): Boolean {
                    // getItem returns the adapter's cursor already moved to row i, so the name
                    // read below is the tapped suggestion.
                    val cursor: Cursor =
                        searchView.suggestionsAdapter.getItem(i) as Cursor
                    val selection = cursor.getString(cursor.getColumnIndex("name"))
                    // Passing true submits the query, which goes through onQueryTextSubmit above
                    // and opens the results list.
                    searchView.setQuery(selection, true)
                    // Returning true tells SearchView the click is handled, so it does not act on
                    // it itself.
                    return true
                }

            })
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    override fun onStop() {
        super.onStop()
        // Cancels a suggestion load or subclass fetch still in flight so its callback never
        // reaches a stopped fragment.
        mCompositeDisposable.clear()
    }
}
