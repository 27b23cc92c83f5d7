/*
 * Loads bike categories, models and product details from a JSON web service and keeps the local
 * database file in step through DBAdapter. When the network or a stored copy is not usable, it
 * reads that database instead. getBikeList compares the server's data_version with the caller's
 * version. If they differ, it clears and recreates the tables, stores the new category names, sets
 * changesInWS, and calls getBikeListByCategory for every category, so each one is refetched rather
 * than read from storage. getBikeListByCategory and productDetails share mDBListData as their
 * result list. searchResults runs asynchronously through Volley and hands its results to the
 * calling search activity, while the last three methods fetch, encode and decode bitmaps.
 */
package com.quarobex.vancehines.host;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quarobex.sounds.activity.OfflineSearchActivity;
import com.quarobex.sounds.activity.OnlineSearchActivity;
import com.quarobex.sounds.services.DownloadService;
import com.quarobex.sounds.utils.CommonUtils;
import com.quarobex.vancehines.adapters.DBAdapter;
import com.quarobex.vancehines.models.BikeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class FetchDataFromServer {

    /**
     * Serves as the Context for services, toasts and the database path. searchResults also casts
     * it to a search activity, so its runtime type matters there.
     */
    Activity activity;
    /**
     * Result list returned by the three fetch methods. getBikeListByCategory and productDetails
     * clear the list held here before refilling it, so a list handed out by an earlier call can be
     * emptied in place by a later one.
     */
    public ArrayList<BikeList> mDBListData = new ArrayList<BikeList>();
    /**
     * Category names parsed from the last response whose version differed from the caller's. Each
     * entry carries that response's data_version.
     */
    public ArrayList<BikeList> classListMain = new ArrayList<BikeList>();
    public ArrayList<BikeList> classListBikeCat = new ArrayList<BikeList>();
    /**
     * Product rows parsed by productDetails. The list is cleared for each successful response, so
     * only that response's rows reach DBAdapter.detailedBikeUpdate.
     */
    public ArrayList<BikeList> classListDetailed = new ArrayList<BikeList>();
    public List<BikeList> productDetails = new ArrayList<BikeList>();
    /**
     * Search hits shared across searchResults calls. The same list object is handed to the search
     * activities each time.
     */
    public List<BikeList> modelResults = new ArrayList<BikeList>();
    public List<BikeList> listItems = new ArrayList<BikeList>();
    ProgressDialog progressDialog;
    Context ctx;
    /**
     * Set to true only by getBikeList when the server version differs. Nothing in this class sets
     * it back to false, so once it is set, later category and detail calls on this instance skip
     * the stored copy and go to the network.
     */
    boolean changesInWS;
    String url;
    String sproduct_ID, data_version;
    /**
     * Version string from the last 200 response seen by getBikeList. It is kept even when it
     * matches the caller's version.
     */
    public String data_versionResponse;
    /**
     * Taken once in the constructor. The fetch methods use this snapshot, not the connection state
     * at the time of the call.
     */
    public boolean isInternetPresent;
    /**
     * Only its exists() result is used here, to decide whether the stored tables can be cleared or
     * read.
     */
    File database;
    /**
     * Tells callers, through getImageLoadType, whether the last getBikeListByCategory result came
     * from the database (BITMAP) or from the server (DOWNLOAD). An IOException or JSONException
     * inside that method leaves the previous value.
     */
    private final int IMAGE_LOAD_TYPE_BITMAP = 0;
    private final int IMAGE_LOAD_TYPE_DOWNLOAD = 1;
    private int imageLoadType = IMAGE_LOAD_TYPE_BITMAP;

    public FetchDataFromServer(Activity activity) {
        this.activity = activity;
        this.ctx = activity;
        this.isInternetPresent = false;
        changesInWS = false;
        isInternetPresent = CommonUtils.isConnectingToInternet(activity);
        // getDatabasePath only builds the path, so this field is set even before the database file
        // has been created.
        database= activity.getDatabasePath(DBAdapter.DATABASE_NAME);

    }

    /**
     * Returns the category list, always read back from the database when a 200 response parses.
     * For example, with v_version 1.0 and a response data_version of "1.1", the tables are reset
     * and refilled. With "1" the values compare equal as doubles, so the stored rows are returned
     * unchanged.
     */
    public ArrayList<BikeList> getBikeList(String url, double v_version) {
        try {
            if (isInternetPresent) {
               OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(url)
                        .build();

                // execute() performs the request synchronously on the calling thread and returns
                // only when the response has arrived.
                Response response = client.newCall(request).execute();

                int responseCode = response.code();
                // The body can be read only once, so it is read here before the status code is
                // checked.
                String responseBody = response.body().string();

                if (responseCode == 200) {
                    JSONObject jsonobject = new JSONObject(responseBody);
                    JSONObject object = jsonobject.getJSONObject("collection");
                    JSONObject items = object.getJSONObject("items");
                    data_versionResponse = items.getString("data_version");
                    // The comparison is numeric, not textual. A data_version that is not a number
                    // throws NumberFormatException, which lands in the catch below.
                    if (Double.valueOf(data_versionResponse) != v_version) {

                        // Tables are cleared and recreated only if the database file already
                        // exists. On a first run, the category update below works without that
                        // reset.
                        if(database.exists()){
                            DBAdapter.clearTable();
                            DBAdapter.createTableForUpdateVersion();
                        }
                        if (classListMain != null) {
                            classListMain.clear();
                        }
                        // Setting this before the per-category calls makes getBikeListByCategory
                        // ignore stored models and hit the network for each category.
                        changesInWS = true;

                        JSONArray data_array = items.getJSONArray("data");
                        int data_arrLength = data_array.length();
                        // k counts parsed names. If getString throws partway, control jumps to the
                        // catch, so the update below runs only after all names have been added.
                        int k = 0;
                        for (int i = 0; i < data_array.length(); i++) {

                            BikeList one = new BikeList();
                            one.setData_version(data_versionResponse);
                            one.setBikeName(data_array.getString(i));
                            classListMain.add(one);
                            k++;

                        }

                        if (data_arrLength == k) {
                            DBAdapter.bikeCatagoryUpdate(classListMain);

                            for (int j = 0; j < classListMain.size(); j++) {
                                // Each call requests one category's models and, on a 200 response,
                                // also starts DownloadService for that category. Each call
                                // overwrites mDBListData, but that value is replaced on the next
                                // line.
                                String urlModel = "https://api.example/php/sounds.php?method=modelResults&model=" + classListMain.get(j).getBikeName();

                                getBikeListByCategory(urlModel, 1, classListMain.get(j).getBikeName());

                            }

                        }
                        mDBListData = DBAdapter.fetchCatagoreyData();
                    } else {
                        mDBListData = DBAdapter.fetchCatagoreyData();
                    }
                } else {
                    // On a non-200 status the method returns whatever mDBListData already held,
                    // which is an empty list on a fresh instance.
                    Toast.makeText(ctx, "API Failed", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(ctx, "Time-out error, Internet connection failed", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            // Any failure here, such as a network error, a missing JSON key or a bad version
            // number, falls back to the stored categories when the database file exists. Otherwise
            // the earlier list is returned.
            Timber.d(ex);
            if (database != null && database.exists()) {
                mDBListData = DBAdapter.fetchCatagoreyData();
            }
        }
        return mDBListData;
    }

    public int getImageLoadType() {
        return imageLoadType;
    }

    public void setImageLoadType(int imageLoadType) {
        this.imageLoadType = imageLoadType;
    }

    /**
     * Returns the models of one category. It uses the stored copy when the file exists, a stored
     * result is present and no version change has been seen. Otherwise it uses the server
     * response, and it falls back to storage on a non-200 status or when offline.
     */
    public ArrayList<BikeList> getBikeListByCategory(String url, int flag, String bikeModel) {

        try {
            if (isInternetPresent) {
                // fetchBikeModelsData is run once for the null check and again for the value. A
                // null from it forces a network request even when no version change was seen.
                if (database.exists()&& DBAdapter.fetchBikeModelsData(activity, bikeModel) != null && changesInWS == false) {
                    mDBListData = DBAdapter.fetchBikeModelsData(activity, bikeModel);
                    setImageLoadType(IMAGE_LOAD_TYPE_BITMAP);
                } else {

                    OkHttpClient client = new OkHttpClient();
                    try {

                        Request request = new Request.Builder()
                                .url(url)
                                .build();

                        Response response = client.newCall(request).execute();

                        int responseCode = response.code();
                        String responseBody = response.body().string();

                        if (responseCode == 200) {
                            // The service is started with the same URL before the body is parsed.
                            // It is therefore started even if the parsing below then fails.
                            Intent dmIntent = new Intent(Intent.ACTION_SYNC, null, activity, DownloadService.class);
                            dmIntent.putExtra("url", url);
                            dmIntent.putExtra("BikeCategoryName", bikeModel);
                            dmIntent.putExtra("requestId", 101);
                            ctx.startService(dmIntent);
                            JSONObject jsonobject = new JSONObject(responseBody);
                            JSONObject object = jsonobject.getJSONObject("collection");
                            JSONObject items = object.getJSONObject("items");

                            String totalRes = items.getString("total");
                            // With a total of 0 a new empty list is returned, and the image type
                            // still becomes DOWNLOAD. A non-numeric total throws
                            // NumberFormatException, which only the outer catch handles.
                            if (Integer.valueOf(totalRes) != 0) {
                                JSONArray data_array = items.getJSONArray("data");
                                // The existing list is cleared and reused rather than replaced,
                                // which also empties any list previously returned to a caller.
                                if (mDBListData != null) {
                                    mDBListData.clear();
                                } else {
                                    mDBListData = new ArrayList<BikeList>();
                                }
                                for (int i = 0; i < data_array.length(); i++) {
                                    BikeList one = new BikeList();

                                    one.setProductID(data_array.getJSONObject(i).getString("productID"));
                                    one.setBikeName(data_array.getJSONObject(i).getString("name"));
                                    one.setBikeImageUrl(data_array.getJSONObject(i).getString("image"));

                                    mDBListData.add(one);
                                }
                            } else {
                                mDBListData = new ArrayList<BikeList>();
                            }
                                    setImageLoadType(IMAGE_LOAD_TYPE_DOWNLOAD);
                                } else {

                            // A non-200 status falls back to the stored models for this category
                            // and marks the result as BITMAP.
                            mDBListData = DBAdapter.fetchBikeModelsData(activity, bikeModel);
                            setImageLoadType(IMAGE_LOAD_TYPE_BITMAP);
                        }
                    } catch (
                            IOException e) {
                        // After an IOException or JSONException the method returns mDBListData as
                        // it stood when the exception was thrown. That may be cleared or partly
                        // filled, and the image load type is not changed.
                        Timber.d(e);
                    } catch (
                            JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {

                mDBListData = DBAdapter.fetchBikeModelsData(activity, bikeModel);
                setImageLoadType(IMAGE_LOAD_TYPE_BITMAP);
            }
        } catch (Exception e) {
            // Catches what the inner handlers do not, for example a NumberFormatException from the
            // total or an exception from DBAdapter.
            Timber.d(e);
        }
        return mDBListData;
    }


    /**
     * Returns the details of one product. It uses the stored row unless none is found, the file is
     * missing or a version change has been seen. In that case it fetches all rows in the response,
     * stores them, and reads them back from the database.
     */
    public ArrayList<BikeList> productDetails(String url, String bikeModel, String bikeName, String productID) {

        if (isInternetPresent) {
            if (database.exists() && DBAdapter.fetchDetailedBikeInfoData(activity, bikeModel, bikeName, productID) != null && changesInWS == false) {
                mDBListData = DBAdapter.fetchDetailedBikeInfoData(activity, bikeModel, bikeName, productID);
            } else {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                try {
                    Response response = client.newCall(request).execute();

                    int responseCode = response.code();

                    String responseBody = response.body().string();

                    if (responseCode == 200) {

                        JSONObject jsonobject = new JSONObject(responseBody);

                        // Emptied so rows from an earlier call are not stored a second time by
                        // detailedBikeUpdate.
                        classListDetailed.clear();

                        JSONObject object;
                        if (mDBListData != null) {
                            mDBListData.clear();
                        }
                        object = jsonobject.getJSONObject("collection");

                        JSONObject items = object.getJSONObject("items");
                        data_version = items.getString("data_version");
                        JSONArray data_array = items.getJSONArray("data");
                        for (int i = 0; i < data_array.length(); i++) {
                            BikeList one = new BikeList();
                            one.setData_version(data_version);
                            one.setModel(data_array.getJSONObject(i).getString("model"));
                            one.setBikeName(data_array.getJSONObject(i).getString("name"));
                            one.setImage(data_array.getJSONObject(i).getString("image"));
                            one.setSounds(data_array.getJSONObject(i).getString("sounds"));
                            one.setDescription(data_array.getJSONObject(i).getString("description"));
                            // Overwritten on every pass, so after the loop it holds the productID
                            // of the last element. With three rows ending in productID "P3", the
                            // lookup below uses "P3".
                            sproduct_ID = data_array.getJSONObject(i).getString("productID");
                            one.setProductID(data_array.getJSONObject(i).getString("productID"));
                            one.setDragID(data_array.getJSONObject(i).getString("dragID"));
                            one.setTuckerID(data_array.getJSONObject(i).getString("tuckerID"));
                            one.setPrice(data_array.getJSONObject(i).getString("price"));
                            one.setBuyNow(data_array.getJSONObject(i).getString("buyNow"));
                            one.setBuyNowLinks(data_array.getJSONObject(i).getString("buyNowLinks"));

                            classListDetailed.add(one);
                        }

                        DBAdapter.detailedBikeUpdate(classListDetailed);

                        // The lookup after an update uses sproduct_ID, not the productID argument.
                        mDBListData = DBAdapter.fetchDetailedBikeInfoData(activity, bikeModel, bikeName, sproduct_ID);

                    } else {

                        // On a non-200 status the lookup uses sproduct_ID as left by an earlier
                        // successful call on this instance.
                        mDBListData = DBAdapter.fetchDetailedBikeInfoData(activity, bikeModel, bikeName, sproduct_ID);
                    }
                } catch (IOException e) {
                    // On an IOException or JSONException the method returns mDBListData as left at
                    // that point. After a JSON error past the clear above, that is an emptied
                    // list.
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Offline, the lookup uses the caller's productID, unlike the online paths that look
            // up sproduct_ID.
            mDBListData = DBAdapter.fetchDetailedBikeInfoData(activity, bikeModel, bikeName, productID);
        }
        return mDBListData;
    }

    /**
     * Results arrive later through the listener, not as a return value. For tag 1 (only when
     * WhichSearch is 1) and for tag 4, activity must be an OnlineSearchActivity, and for tag 5 an
     * OfflineSearchActivity, or the cast fails. Other tag values fill modelResults without passing
     * it on.
     */
    public void searchResults(String url, final int tag, final int WhichSearch) {

        // A new request queue is created on every call, and stopped once its one request is answered.
        final RequestQueue queue = Volley.newRequestQueue(activity);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Stopping the queue first means it is released whatever the parsing below does.
                queue.stop();

                JSONObject responceItems;

                try {
                    // Clearing up front lets a zero total hand an empty list to the activity. For
                    // tag 5 with another WhichSearch value, a zero total hands over the previous
                    // results unchanged.
                    if (WhichSearch == 1 || tag == 4) {
                        modelResults.clear();
                    }
                    responceItems = response.getJSONObject("collection");
                    JSONObject itemsChild = responceItems.getJSONObject("items");
                    String totalResultsCount = itemsChild.getString("total");
                    // The total arrives as a string. A non-numeric value throws
                    // NumberFormatException, which is outside the JSONException handler below.
                    if (Integer.valueOf(totalResultsCount) == 0) {


                        if (tag == 1) {
                            if (WhichSearch == 1) {
                                ((OnlineSearchActivity) activity).setDataInAdap(activity, modelResults);
                            }

                        } else if (tag == 4) {
                            ((OnlineSearchActivity) activity).setDataInAdap(activity, modelResults);
                        } else if (tag == 5) {
                            ((OfflineSearchActivity) activity).setDataInAdapSearch(activity, modelResults);

                        }


                    } else {
                        JSONArray data_array = itemsChild.getJSONArray("data");
                        // Cleared again here because for tag 5 the earlier clear may not have run,
                        // and stale hits would otherwise remain ahead of the new ones.
                        if (!modelResults.isEmpty()) {
                            modelResults.clear();
                        }
                        for (int i = 0; i < data_array.length(); i++) {
                            BikeList one = new BikeList();
                            one.setProductID(data_array.getJSONObject(i).getString("productID"));
                            one.setBikeName(data_array.getJSONObject(i).getString("name"));
                            one.setBikeImageUrl(data_array.getJSONObject(i).getString("image"));
                            modelResults.add(one);
                        }

                        if (tag == 1) {
                            if (WhichSearch == 1) {
                                ((OnlineSearchActivity) activity).setDataInAdap(activity, modelResults);
                            }
                        } else if (tag == 4) {
                            ((OnlineSearchActivity) activity).setDataInAdap(activity, modelResults);
                        } else if (tag == 5) {
                            ((OfflineSearchActivity) activity).setDataInAdapSearch(activity, modelResults);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On an error the queue is stopped and no activity callback is made, so the
                // previous results stay on screen.
                queue.stop();
            }
        });
        // Adding the request starts it. Volley delivers the response listener on the main thread
        // by default.
        queue.add(jsonObjectRequest);
    }

    /**
     * Blocks the calling thread while it downloads and decodes the image. It returns null on an
     * IOException, and BitmapFactory also returns null when the bytes cannot be decoded.
     */
    public Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 100 still compresses lossily and drops any transparency in the bitmap.
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        // DEFAULT inserts line breaks in the output; decodeBase64 decodes in the same DEFAULT
        // mode.
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * Reverses encodeTobase64. Base64.decode throws IllegalArgumentException on malformed input,
     * and decodeByteArray returns null when the bytes are not an image.
     */
    public Bitmap decodeBase64(String input) {
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory
                .decodeByteArray(decodedByte, 0, decodedByte.length);
    }


}
