/*
 * Lists bike models stored in the local database, either for a category named in the launching
 * intent or for a search query, and lets the user open one on a detail screen. onCreate picks the
 * source from the "searchTag" extra, loads a list through DBAdapter and passes it to
 * setDataInAdap, which copies entries into bikeModelsImageListItems. onItemClick reads the tapped
 * row back from that same list, so the two must stay in step. Pressing the keyboard's search key
 * runs userSearchResults, which asks the server when connected and otherwise searches the database
 * again. When a database search finds rows and a connection has since appeared,
 * setDataInAdapSearch hands the query to OnlineSearchActivity instead.
 */
package com.quarobex.sounds.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.quarobex.sounds.R;
import com.quarobex.sounds.utils.CommonUtils;
import com.quarobex.sounds.utils.SoftKeyboardStateHelper;
import com.quarobex.vancehines.adapters.BikeImageListCustomAdapter;
import com.quarobex.vancehines.adapters.DBAdapter;
import com.quarobex.vancehines.host.FetchDataFromServer;
import com.quarobex.vancehines.models.BikeList;
import com.quarobex.view.DetailedBikeInfoActivity;
import com.quarobex.view.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class OfflineSearchActivity extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener,TextView.OnEditorActionListener{

    /**
     * userSearch holds the trimmed text from the search field. setDataInAdapSearch forwards it to
     * OnlineSearchActivity, so it must be set before any search that can hand off.
     */
    String productID,bikeName,bikeCategory,urlImage,userQuerySearch,userSearch;
    Context context;
    TextView tvBikeCategory;
    ListView lsImageListView;
    /**
     * Rows handed to the adapter and read back by position in onItemClick; setDataInAdap clears
     * and refills it.
     */
    public List<BikeList> bikeModelsImageListItems=new ArrayList<>();
    /**
     * Raw database result for the launch query or category, before rows without an image URL are
     * dropped.
     */
    public List<BikeList> mDbBikeImageListItems=new ArrayList<>();
    public List<BikeList> searchImageListItems=null;
    ImageButton btnBack,btnSearch;
    public ProgressDialog progdialog;

    boolean isInternetPresent,searchShow;
    BikeImageListCustomAdapter imageListCustomAdapter;
    FetchDataFromServer fetchDataFromServer;

    EditText etSearch;
    /**
     * 1 when launched as a search, read from the "searchTag" extra; the default 0 means a category
     * listing.
     */
    int searchTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bike_categories);

        // The application context is used for fonts, connectivity checks and the adapter, while
        // dialogs are given the activity itself.
        context=getApplicationContext();

        SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(findViewById(R.id.main_layout));

        tvBikeCategory= findViewById(R.id.tv_bike_category);

        tvBikeCategory.setTypeface(CommonUtils.changeFontBoldStyle(context));

        lsImageListView=findViewById(R.id.lsimagelistview);

        btnBack = findViewById(R.id.btnBack);
        btnSearch = findViewById(R.id.btnSearch);

        etSearch=findViewById(R.id.searchEditText);

        searchShow=true;isInternetPresent=false;bikeCategory=null;

        fetchDataFromServer=new FetchDataFromServer(this);

        // Read once here; setDataInAdapSearch rechecks the connection itself rather than relying
        // on this value.
        isInternetPresent= CommonUtils.isConnectingToInternet(context);
        searchImageListItems=new ArrayList<>();
        searchImageListItems.clear();
        progdialog = new ProgressDialog(this);
        progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progdialog.setIcon(R.drawable.logo);
        progdialog.setCancelable(false);
        progdialog.setMessage("Loading...");

        searchTag=getIntent().getIntExtra("searchTag",0);

        // A search launch searches the database for the "searchQuery" extra, and the title becomes
        // "SEARCH" + " Results" upper-cased, i.e. SEARCH RESULTS.
        if(searchTag==1) {
            bikeCategory="SEARCH";
            userQuerySearch=getIntent().getStringExtra("searchQuery");
            tvBikeCategory.setText((bikeCategory+" Results").toUpperCase());
            // The dialog is shown before the database call, and setDataInAdap dismisses it in both
            // of its branches.
            progdialog.show();
            mDbBikeImageListItems=DBAdapter.fetchUserSearchResults(userQuerySearch);
            setDataInAdap(context,mDbBikeImageListItems);
        } else {
            bikeCategory=getIntent().getStringExtra("BikeCategoryName");
            // Without a category extra the title falls back to SEARCH, the same label a search
            // launch uses.
            if (bikeCategory==null){
                bikeCategory="SEARCH";
            }
            progdialog.show();
            // Lists the category's stored models; none stored gives an empty list.
            mDbBikeImageListItems=DBAdapter.fetchBikeModelsData(context,bikeCategory);
            setDataInAdap(context,mDbBikeImageListItems!=null?mDbBikeImageListItems:new ArrayList<BikeList>());
        }


        // Show the search field only while the soft keyboard is open
        softKeyboardStateHelper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                etSearch.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSoftKeyboardClosed() {
                etSearch.setVisibility(View.GONE);
            }
        });


        lsImageListView.setOnItemClickListener(this);
        btnSearch.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        etSearch.setOnEditorActionListener(this);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Only the keyboard's search action is consumed; returning false for any other action
        // leaves it to the default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            userSearch=etSearch.getText().toString();

            ///////CLOSES SOFT KEYBOARD////////
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
            etSearch.setVisibility(View.GONE);
            // Text that is empty after trimming starts no search. The text goes on as typed;
            // userSearchResults encodes it for the server only.
            userSearch=userSearch.trim();
            if(userSearch.length()!=0 && !userSearch.isEmpty()) {
                if (userSearch != null) {
                    userSearchResults(userSearch);
                }
            }
            return true;

        } else{
            return false;
        }

    }

    // Handles the back and search buttons
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Back brings an existing MainActivity forward when one is in the task, then finishes
            // this screen, the same as onBackPressed.
            case R.id.btnBack: Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
                break;
            // Clears the previous query, shows the field and asks for the keyboard. searchShow is
            // set true in onCreate and not changed in this class.
            case R.id.btnSearch: if(searchShow) {
                etSearch.setVisibility(View.VISIBLE);
                etSearch.setText("");
                etSearch.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);

            }
                break;
        }
    }
    /**
     * Takes the text as typed. Online, the request is sent with the text encoded and the dialog
     * stays shown. Offline, DBAdapter receives the text unencoded, as OnlineSearchActivity does.
     */
    public void userSearchResults(String userSearch){
        // The title switches to SEARCH RESULTS before the source is chosen, so it changes even
        // when nothing is found.
        tvBikeCategory.setText("");
        tvBikeCategory.setText("Search Results".toUpperCase());
        // Connectivity is checked afresh for each search rather than reusing isInternetPresent.
        boolean connectingToInternet=CommonUtils.isConnectingToInternet(context);
        progdialog.show();
        if (connectingToInternet){
            FetchDataFromServer fetchDataFromServerGet=new FetchDataFromServer(this);

            fetchDataFromServerGet.searchResults("https://sounds-api.example/php/sounds.php?method=productSearch&search="+Uri.encode(userSearch), 5, 1);
        } else {
            progdialog.dismiss();
            // The offline result goes through setDataInAdapSearch, which checks the connection
            // again and may still hand off.
            searchImageListItems=DBAdapter.fetchUserSearchResults(userSearch);
            setDataInAdapSearch(context,searchImageListItems);
        }

    }
    /**
     * Rebuilds the shown rows from bikeListCategoryItems, which must not be null; rows whose image
     * URL is null are left out.
     */
    public void setDataInAdap(Context context, List<BikeList> bikeListCategoryItems){
        if(bikeModelsImageListItems!=null) {
            bikeModelsImageListItems.clear();
        }
        for (int i = 0; i <bikeListCategoryItems.size() ; i++) { //WILL NOT ADD EMPTY IMAGE URL TO LIST
            if(bikeListCategoryItems.get(i).getBikeImageUrl()!=null){
                bikeModelsImageListItems.add(bikeListCategoryItems.get(i));
            }
        }
        // The emptiness test looks at the incoming list, not the filtered one. For example, 3 rows
        // with one null URL show 2 rows and then the offline notice, while 0 rows give the no-data
        // alert.
        if(bikeListCategoryItems.size()==0){
            progdialog.dismiss();
            CommonUtils.showAlertDialog(OfflineSearchActivity.this, R.string.no_data_found, R.string.no_data_found_msg);
        } else{
            imageListCustomAdapter=new BikeImageListCustomAdapter(context,bikeModelsImageListItems,0);
            imageListCustomAdapter.notifyDataSetChanged();
            lsImageListView.setAdapter(imageListCustomAdapter);
            progdialog.dismiss();
            // The offline notice follows every non-empty listing, category listings included.
            CommonUtils.showAlertDialog(OfflineSearchActivity.this, R.string.alert, R.string.offline_search_msg);
        }
    }

    //Click list view
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // pos indexes bikeModelsImageListItems, the list passed to the adapter, so the row order
        // matches.
        bikeName=bikeModelsImageListItems.get(pos).getBikeName();
        urlImage=bikeModelsImageListItems.get(pos).getBikeImageUrl();
        productID=bikeModelsImageListItems.get(pos).getProductID();

        Intent intent=new Intent(OfflineSearchActivity.this,DetailedBikeInfoActivity.class);

        intent.putExtra("productID",productID);
        // bikeCategory is SEARCH for search launches and for category launches that carry no name.
        intent.putExtra("BikeCategory",bikeCategory);
        intent.putExtra("BikeName",bikeName);
        intent.putExtra("UrlImage",urlImage);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

    }

    /**
     * Routes database search rows. None gives the no-data alert. Otherwise, a connection found now
     * moves the search to OnlineSearchActivity, and without one the rows are shown here.
     */
    public void setDataInAdapSearch(Context context, List<BikeList> bikeListCategoryItems){
        if (bikeListCategoryItems.size()<1){
            progdialog.dismiss();
            CommonUtils.showAlertDialog(OfflineSearchActivity.this, R.string.no_data_found, R.string.no_data_found_msg);
        } else {
            isInternetPresent=CommonUtils.isConnectingToInternet(context);
            if (isInternetPresent){
                Intent onlineSearch=new Intent(context, OnlineSearchActivity.class);
                // The field, not a parameter, supplies the query; onEditorAction set it to the
                // same trimmed text that userSearchResults searched.
                onlineSearch.putExtra("searchQuery",userSearch);
                onlineSearch.putExtra("searchTag",1);
                onlineSearch.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(onlineSearch);
                // finish does not end this method, so the dismiss below still runs.
                finish();
            } else{
                setDataInAdap(context,bikeListCategoryItems);
            }
            progdialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Replaces the default back behaviour without calling super: MainActivity is brought forward
     * and this screen finishes.
     */
    public void onBackPressed(){
        Intent back = new Intent(getApplicationContext(), MainActivity.class);
        back.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(back);
        finish();
    }

}
