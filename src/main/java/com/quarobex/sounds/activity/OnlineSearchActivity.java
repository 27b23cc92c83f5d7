/*
 * Searches bike models on the server when a connection exists and falls back to the local database
 * otherwise, showing results in a list whose rows open a detail screen. A launch with "searchTag"
 * 1 starts a server search for the "searchQuery" extra at once; any other launch waits for the
 * user to type a query. Each typed query goes through userSearchResults, and result lists reach
 * the screen through setDataInAdap, which copies them into bikeModelsImageListItems for
 * onItemClick to read. When a database search finds rows while the device is still offline,
 * setDataInAdapSearch passes the query to OfflineSearchActivity, which can pass it back once a
 * connection appears.
 */
package com.quarobex.sounds.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

public class OnlineSearchActivity extends Activity implements AdapterView.OnItemClickListener ,View.OnClickListener,TextView.OnEditorActionListener{

    /**
     * properKeywordSearch keeps the last query that produced results; userSearchCorrect is the
     * URI-encoded form of the current query.
     */
    String productID,bikeName,bikeCategory,sBikeCategory,urlImage,userSearchKeyWord,userSearchCorrect,properKeywordSearch;

    Context context;
    TextView tvBikeCategory;
    ListView lsImageListView;
    public List<BikeList> bikeModelsImageListItems=new ArrayList<>();
    /**
     * Latest database search result, used when the search falls back offline.
     */
    public List<BikeList> dBSearchImageList=new ArrayList<>();

    public BikeImageListCustomAdapter bikeImageListCustomAdapterAdap;
    public ProgressDialog progdialog;

    ImageButton btnBack,btnSearch;

    FetchDataFromServer fetchDataFromServer;


    EditText etSearch;
    /**
     * searchTag is 1 for a search launch and is set to 1 again by each user search.
     */
    public int searchTag,decodeImage,textORnum;

    /**
     * properSearch becomes true after a non-empty result and false after an empty one. onCreate
     * swaps the launch query for properKeywordSearch only when it is false.
     */
    boolean isInternetPresent,searchShow,properSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bike_categories);
        context=getApplicationContext();


        SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(findViewById(R.id.main_layout));
        tvBikeCategory= findViewById(R.id.tv_bike_category);

        tvBikeCategory.setTypeface(CommonUtils.changeFontBoldStyle(context));

        lsImageListView=findViewById(R.id.lsimagelistview);

        btnBack = findViewById(R.id.btnBack);
        btnSearch = findViewById(R.id.btnSearch);

        etSearch=findViewById(R.id.searchEditText);

        searchShow=true;isInternetPresent=false;properSearch=true;bikeCategory=null;

        // The launch search rechecks the connection below, so this first value matters only until
        // then.
        isInternetPresent= CommonUtils.isConnectingToInternet(context);
        fetchDataFromServer=new FetchDataFromServer(OnlineSearchActivity.this);

        progdialog = new ProgressDialog(this);
        progdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progdialog.setIcon(R.drawable.logo);
        progdialog.setCancelable(false);
        progdialog.setMessage("Loading...");

        searchTag=getIntent().getIntExtra("searchTag",0);

        if (searchTag==1){
            // A launcher using searchTag 1 must supply "searchQuery", because toString on a
            // missing extra throws. It is read whatever the first check found, as the request
            // below goes by the recheck.
            userSearchKeyWord=getIntent().getStringExtra("searchQuery").toString();

            // bikeCategory was set to null just above, so a search launch always titles the screen
            // SEARCH RESULTS.
            if(bikeCategory==null) {
                bikeCategory="SEARCH";
            }
            tvBikeCategory.setText((bikeCategory+" Results").toUpperCase());
            progdialog.show();
            isInternetPresent=CommonUtils.isConnectingToInternet(context);
            if(isInternetPresent) {
                // The dialog stays up while the request runs; setDataInAdap and
                // setDataInAdapSearch are the methods here that dismiss it.
                progdialog.show();
                if (!properSearch) {
                    userSearchKeyWord = properKeywordSearch;
                }
                // Encoded for the query string, e.g. "road king" becomes "road%20king" and "&"
                // becomes "%26".
                userSearchCorrect = Uri.encode(userSearchKeyWord);
                fetchDataFromServer.searchResults("https://sounds-api.example/php/sounds.php?method=productSearch&search="+userSearchCorrect, 1, 1);
            } else {
                // Without a connection a launch search cannot run, so a centred toast explains why
                // and the activity finishes. finish does not return early, so the listeners below
                // are still attached.
                Toast noInternet = Toast.makeText(context, "Please check your internet connection, to continue online search", Toast.LENGTH_LONG);
                noInternet.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL,0,0);
                noInternet.show();
                finish();
            }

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

        // Only the keyboard's search action is consumed; other actions return false and keep their
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            userSearchKeyWord=etSearch.getText().toString();

            ///////CLOSES SOFT KEYBOARD////////
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
            // The text is trimmed before the empty check, so for example "  " counts as empty and
            // starts no search.
            userSearchKeyWord=userSearchKeyWord.trim();
            etSearch.setVisibility(View.GONE);
            if(userSearchKeyWord.length()!=0 && !userSearchKeyWord.isEmpty()) {
                if (userSearchKeyWord != null) {
                    userSearchResults(userSearchKeyWord);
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
            // Back brings an existing MainActivity forward when one is in the task and finishes
            // this screen, as onBackPressed does.
            case R.id.btnBack: Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
                break;
            // Clears the old query, shows the field and requests the keyboard; searchShow stays
            // true in this class.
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
     * Starts a search for the given text. Online it sends the encoded query and leaves the dialog
     * showing. Offline it searches the database with the raw text and routes the rows through
     * setDataInAdapSearch. It also sets searchTag to 1, the value a search launch uses.
     */
    public void userSearchResults(String userSearchKeyWord){
        searchTag=1;
        tvBikeCategory.setText("");
        tvBikeCategory.setText("Search Results".toUpperCase());
        boolean connectingToInternet=CommonUtils.isConnectingToInternet(context);
        progdialog.show();
        if (connectingToInternet){
            FetchDataFromServer fetchDataFromServerGet=new FetchDataFromServer(this);
            userSearchCorrect=null;
            // Encoded for the query string, e.g. "fat boy" is sent as search=fat%20boy.
            userSearchCorrect=Uri.encode(userSearchKeyWord);
            fetchDataFromServerGet.searchResults("https://sounds-api.example/php/sounds.php?method=productSearch&search="+userSearchCorrect, 4, 1);
        } else {
            progdialog.dismiss();
            // Offline, the database receives the text unencoded.
            dBSearchImageList= DBAdapter.fetchUserSearchResults(userSearchKeyWord);
            setDataInAdapSearch(context,dBSearchImageList);
        }

    }

    /**
     * Routes database search rows. None gives the no-data alert. If a connection is now present,
     * the rows are shown here. Otherwise the query moves to OfflineSearchActivity as "searchQuery"
     * with searchTag 1, where the database is searched again.
     */
    public void setDataInAdapSearch(Context context, List<BikeList> bikeListCategoryItems){
        if (bikeListCategoryItems.size()<1){
            progdialog.dismiss();
            CommonUtils.showAlertDialog(OnlineSearchActivity.this, R.string.no_data_found, R.string.no_data_found_msg);
        } else {
            // The connection is checked through the stored application context, not the parameter.
            isInternetPresent=CommonUtils.isConnectingToInternet(this.context);
            if (isInternetPresent){
                setDataInAdap(context,bikeListCategoryItems);
            } else{

                Intent offlineIntent = new Intent(context,OfflineSearchActivity.class);
                // Uses the field, which onEditorAction set to the same trimmed text passed to
                // userSearchResults.
                offlineIntent.putExtra("searchQuery",userSearchKeyWord);
                offlineIntent.putExtra("searchTag",1);
                offlineIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(offlineIntent);
                finish();
            }
            progdialog.dismiss();
        }
    }

    /**
     * Three outcomes: null gives an alert asking the user to connect, empty gives the no-data
     * alert and clears properSearch, and a non-empty list records the query in properKeywordSearch
     * and becomes the shown list.
     */
    public void setDataInAdap(Context context, List<BikeList> bikeListCategoryItems){
        if (bikeListCategoryItems==null){
            progdialog.dismiss();
            CommonUtils.showAlertDialog(OnlineSearchActivity.this, R.string.no_db_data_connect_internet, R.string.no_db_data_connect_internet_msg);
        } else if(bikeListCategoryItems.size()==0){
            progdialog.dismiss();
            properSearch=false;
            CommonUtils.showAlertDialog(OnlineSearchActivity.this, R.string.no_data_found, R.string.no_data_found_msg);
        } else{

            properSearch=true;
            properKeywordSearch=userSearchKeyWord;
            // The adapter receives the incoming list, while bikeModelsImageListItems gets its rows
            // in the same order, which onItemClick relies on for positions.
            bikeImageListCustomAdapterAdap=new BikeImageListCustomAdapter(context,bikeListCategoryItems,1);
            if(bikeModelsImageListItems!=null) {
                bikeModelsImageListItems.clear();
            }
            bikeModelsImageListItems.addAll(bikeListCategoryItems);
            bikeImageListCustomAdapterAdap.notifyDataSetChanged();
            lsImageListView.setAdapter(bikeImageListCustomAdapterAdap);
            progdialog.dismiss();
        }

    }

    //Click list view
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

        // pos is taken against bikeModelsImageListItems, which setDataInAdap fills in the
        // adapter's order.
        bikeName=bikeModelsImageListItems.get(pos).getBikeName();
        urlImage=bikeModelsImageListItems.get(pos).getBikeImageUrl();
        productID=bikeModelsImageListItems.get(pos).getProductID();

        Intent intent=new Intent(OnlineSearchActivity.this,DetailedBikeInfoActivity.class);

        intent.putExtra("productID",productID);
        // bikeCategory is SEARCH after a search launch and stays null otherwise, so the detail
        // screen may receive no category.
        intent.putExtra("BikeCategory",bikeCategory);
        intent.putExtra("BikeName",bikeName);
        intent.putExtra("UrlImage",urlImage);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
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
