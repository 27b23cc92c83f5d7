/*
 * Fetches one category's model list from the url in the intent, downloads each model's picture and
 * writes all the models to the database with a single DBAdapter.bikeModelsUpdate call, so the
 * category can be listed offline. onHandleIntent runs on the IntentService worker thread, so the
 * blocking OkHttp calls in download stay off the UI thread. Each model takes its data version from
 * the first cached category row and its model field from the category name in the intent. A
 * failure before the update call is logged, and then no model is written.
 */
package com.quarobex.sounds.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Base64;

import com.quarobex.vancehines.adapters.DBAdapter;
import com.quarobex.vancehines.models.BikeList;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import timber.log.Timber;

/**
 * Caches one category's models for offline use. FetchDataFromServer.getBikeListByCategory starts
 * it with the category's modelResults url and its name: each model's picture is downloaded and
 * stored, as base64 in image_url, with the model through DBAdapter.bikeModelsUpdate.
 */
public class DownloadService extends IntentService {

    /**
     * One client serves every request this service makes, so the picture downloads share its
     * connection pool.
     */
    private final OkHttpClient client = new OkHttpClient();

    public DownloadService() {
        // The name passed to super names the worker thread.
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // These extra keys have to match the ones the starting code puts in the intent.
        String url = intent.getStringExtra("url");
        String bikeCategoryName = intent.getStringExtra("BikeCategoryName");
        try {
            ArrayList<BikeList> categories = DBAdapter.fetchCatagoreyData();
            // A null result leaves data_version null on every model. An empty list throws here,
            // and the catch then stores nothing.
            String dataVersion = categories != null ? categories.get(0).getData_version() : null;

            // The response is expected to look like
            // {"collection":{"items":{"total":"…","data":[…]}}}.
            JSONObject items = new JSONObject(download(url).string())
                    .getJSONObject("collection").getJSONObject("items");
            // total arrives as text and is parsed here, so a non-numeric value throws. A total of
            // 0 returns before anything is written.
            if (Integer.valueOf(items.getString("total")) == 0) {
                return;
            }
            JSONArray data = items.getJSONArray("data");
            ArrayList<BikeList> models = new ArrayList<>();
            // Pictures are fetched one after another. An entry missing productID, name or image
            // throws JSONException, and none of the models is stored.
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                BikeList model = new BikeList();
                model.setData_version(dataVersion);
                model.setModel(bikeCategoryName);
                model.setProductID(item.getString("productID"));
                model.setBikeName(item.getString("name"));
                // The picture is kept as base64 text, the form the model adapter decodes when it
                // reads rows from the database.
                model.setBikeImageUrl(Base64.encodeToString(download(item.getString("image")).bytes(), Base64.DEFAULT));
                models.add(model);
            }
            DBAdapter.bikeModelsUpdate(models);
        } catch (Exception e) {
            Timber.d(e);
        }
    }

    /**
     * Returns the open body. string() or bytes() reads it fully and closes it. A non-2xx status
     * closes the response and throws with the code and url.
     */
    private ResponseBody download(String url) throws IOException {
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("HTTP " + response.code() + " for " + url);
        }
        return response.body();
    }
}
