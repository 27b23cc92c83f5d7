/*
 * Shows the bike categories and refreshes them from a server each time the fragment resumes.
 * Tapping a row opens a `BikeListFragment` for that category. In `onResume`, an alert is shown if
 * there is neither a local database nor a connection. Otherwise the stored data version is read,
 * the fetch runs on an IO thread, and the list adapter is rebuilt on the main thread. Tap
 * positions index `bikeCategoriesListItem`, the list the fetch replaces.
 */
package com.quarobex.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import com.quarobex.sounds.R
import com.quarobex.sounds.utils.CommonUtils
import com.quarobex.vancehines.adapters.BikeCategoriesAdapter
import com.quarobex.vancehines.adapters.DBAdapter
import com.quarobex.vancehines.host.FetchDataFromServer
import com.quarobex.vancehines.models.BikeList

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

class MainFragment : BaseFragment() {
    var bikeCategoriesListItem: ArrayList<BikeList>? = null
    var isInternetPresent = false
    /**
     * Sent with the server request. It stays 0.0 until a local database has been read, and it
     * keeps its value between resumes.
     */
    var dataVersion = 0.0
    var categoriesAdapter: BikeCategoriesAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.main_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // While no fetch has finished, `bikeCategoriesListItem` is null, so a tap does nothing.
        requireView().findViewById<ListView>(R.id.lv_category).setOnItemClickListener { _, _, position, _ ->
            bikeCategoriesListItem?.let { bikeCategoriesListItem ->
                val bundle = Bundle()
                bundle.putString("BIKE_CATEGORY", bikeCategoriesListItem[position].bikeName)
                activity?.supportFragmentManager?.beginTransaction()?.apply {
                    // Added on top rather than replaced, so this fragment stays beneath the
                    // category list.
                    add(R.id.fragment_container, BikeListFragment().apply { arguments = bundle })
                    // Putting the transaction on the back stack lets Back return to the
                    // categories.
                    addToBackStack(TAG)
                    commit()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            val fetchDataFromServer = FetchDataFromServer(activity)
            isInternetPresent = CommonUtils.isConnectingToInternet(activity)

            val databasePath = activity?.applicationContext?.getDatabasePath(DBAdapter.DATABASE_NAME)
            // If `activity` is null, `databasePath!!` throws, and the catch below logs it.
            if (!databasePath!!.exists() && !isInternetPresent) {
                CommonUtils.showAlertDialog(activity?.applicationContext, R.string.no_db_data_connect_internet,
                        R.string.no_internet_install)
            } else {
                if (databasePath.exists()) {
                    // Read the locally stored data version so the server request can compare against it
                    // A local, so the list that the shown rows index stays whole while the reload runs.
                    val storedCategories = DBAdapter.fetchCatagoreyData()
                    storedCategories?.let {
                        // Only the first row's version is used. An empty list or a non-numeric
                        // value throws and is caught below.
                        dataVersion = java.lang.Double.valueOf(it[0].data_version)
                        storedCategories.clear()
                    }
                }
                requireView().findViewById<View>(R.id.progress_bar).visibility = View.VISIBLE

                mCompositeDisposable.add(Observable.fromCallable {
                    // Runs on the IO thread. The subscriber below reads the field on the main
                    // thread after this assignment completes.
                    bikeCategoriesListItem = fetchDataFromServer.getBikeList(
                            "https://api.example/php/sounds.php?method=listModels", dataVersion)
                }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            requireView().findViewById<View>(R.id.progress_bar).visibility = View.GONE
                            // A new adapter is built on every resume from the freshly fetched
                            // list.
                            categoriesAdapter = BikeCategoriesAdapter(activity, bikeCategoriesListItem)
                            requireView().findViewById<ListView>(R.id.lv_category).adapter = categoriesAdapter
                        })
            }
        } catch (e: Exception) {
            // Covers only the synchronous setup above. It logs at debug level and leaves the
            // screen unchanged.
            Timber.d(e)
        }
    }

    companion object {
        const val TAG = "MainFragment"
    }
}
