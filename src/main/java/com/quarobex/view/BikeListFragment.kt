/*
 * Shows a list of bikes for either a category or a search keyword, both taken from the fragment
 * arguments. onCreate reads the arguments and turns on the up button, and onViewCreated sets the
 * title and the click handler. onResume loads the list off the main thread, from the server for a
 * category and from the local database for a keyword, and then builds the list adapter on the main
 * thread. The loaded list is kept in bikeModelsImageListItems so a click can open
 * DetailedBikeInfoActivity with that bike's product ID, category and name.
 */
package com.quarobex.view

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.quarobex.sounds.R
import com.quarobex.vancehines.adapters.BikeImageListCustomAdapter
import com.quarobex.vancehines.adapters.DBAdapter
import com.quarobex.vancehines.host.FetchDataFromServer
import com.quarobex.vancehines.models.BikeList
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class BikeListFragment : BaseFragment() {
     /**
      * Used as the title, as the category in the server request, and as an extra for the detail
      * screen; it is "Search Result" when opened from the search box.
      */
     var mBikeCategoryName: String? = null
    private var mSearchKeyword: String? = null
    private var fetchDataFromServer: FetchDataFromServer? = null
    /**
     * Stays null until onResume's load finishes; the click handler takes null as a sign that
     * nothing could be loaded.
     */
    var bikeModelsImageListItems: List<BikeList>? = null
    private var custAdapter: BikeImageListCustomAdapter? = null
    val compositeDisposable = CompositeDisposable()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, BaseFragment.onCreateOptionsMenu is never called, so no search toolbar
        // would appear on this screen.
        setHasOptionsMenu(true)
        mBikeCategoryName = arguments?.getString("BIKE_CATEGORY")
        mSearchKeyword = arguments?.getString("SEARCH_KEYWORD", null)
        // This cast throws if the host is not MainActivity, and onCreate has no catch around it.
        val mainActivity: MainActivity =
            activity as MainActivity
        mainActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        mainActivity.supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.bike_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // Uses the search title when no BIKE_CATEGORY argument was passed.
            if (mBikeCategoryName != null) {
                requireView().findViewById<TextView>(R.id.tvBikeCatagory)?.text =
                    mBikeCategoryName
            } else {
                requireView().findViewById<TextView>(R.id.tvBikeCatagory)?.text = getString(R.string.search)
            }
            val bikeListCustomList =
                requireView().findViewById<ListView>(R.id.lsBikeImageListView)
            bikeListCustomList.onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    if (bikeModelsImageListItems != null) {
                        // position indexes straight into the loaded list, which is the same list
                        // the adapter was built from, so row and bike match.
                        val bikeName = bikeModelsImageListItems!![position].bikeName
                        val productID = bikeModelsImageListItems!![position].productID
                        val sendInfoAboutBike =
                            Intent(context, DetailedBikeInfoActivity::class.java)
                        sendInfoAboutBike.putExtra("productID", productID)
                        sendInfoAboutBike.putExtra("BikeCategory", mBikeCategoryName)
                        sendInfoAboutBike.putExtra("BikeName", bikeName)
                        sendInfoAboutBike.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        startActivity(sendInfoAboutBike)
                    } else {
                        val toast = Toast.makeText(
                            context,
                            getString(R.string.msg_check_internet_connection),
                            Toast.LENGTH_LONG
                        )
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                        // Leaves the screen after the toast, since there is nothing to open.
                        activity?.onBackPressed()
                    }
                }
        } catch (e: java.lang.Exception) {
            Timber.d(e)
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            val progress_bar: View =
                requireView().findViewById(R.id.progress_bar)
            // Shown before the load starts and hidden again in the success callback.
            progress_bar.visibility = View.VISIBLE

            val disposable =
                Observable.fromCallable {
                    // A new instance is made for each load, and the success callback reads
                    // imageLoadType from that same instance.
                    fetchDataFromServer = FetchDataFromServer(activity)
                    // For example, arguments with SEARCH_KEYWORD "sp" take the database branch. A
                    // category screen without a keyword fetches from the server with the category
                    // name appended to the request.
                    bikeModelsImageListItems = if (mSearchKeyword == null || mSearchKeyword.isNullOrEmpty()) {
                        fetchDataFromServer!!.getBikeListByCategory(
                            "https://catalog.example/php/sounds.php?method=modelResults&model=" + mBikeCategoryName,
                            1,
                            mBikeCategoryName
                        )
                    } else {
                        DBAdapter.fetchUserSearchResults(mSearchKeyword)
                    }
                }
                    .subscribeOn(Schedulers.io())
                    .observeOn(
                        AndroidSchedulers.mainThread()
                    )
                    .subscribe({
                            val progress_bar: View =
                                requireView().findViewById(R.id.progress_bar)
                            progress_bar.visibility = View.GONE
                            // The !! holds here because this callback runs only after the callable
                            // has assigned fetchDataFromServer.
                            val imageLoadType = fetchDataFromServer!!.imageLoadType
                            custAdapter =
                                BikeImageListCustomAdapter(
                                    activity,
                                    bikeModelsImageListItems,
                                    imageLoadType
                                )
                            val bikeModelsImageCustomList =
                                requireView().findViewById<ListView>(R.id.lsBikeImageListView)
                            // A new adapter is built on every resume, so coming back from the
                            // detail screen reloads the list.
                            bikeModelsImageCustomList.adapter = custAdapter
                            custAdapter!!.notifyDataSetChanged()

                    }, { e -> Timber.d(e) })
            // Added to the base fragment's composite so that onStop cancels a load that is still
            // running.
            mCompositeDisposable.add(disposable)
        } catch (e: java.lang.Exception) {
            // Only failures while setting up land here; errors during the load go to the error
            // callback above.
            Timber.d(e)
        }
    }
}
