/*
 * Drives the category and model screens inside MainActivity. It covers opening a category from the
 * server and then from the cache, the loading state, the offline case, the toolbar search and a
 * catalogue version change. The shown fragment is always looked up in fragment_container. The
 * cache is filled by running the DownloadService intents the app started.
 */
package com.quarobex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.quarobex.sounds.HostedTest;
import com.quarobex.sounds.R;
import com.quarobex.vancehines.adapters.DBAdapter;
import com.quarobex.vancehines.models.BikeList;

import org.junit.Test;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class BikeListFragmentTest extends HostedTest {

    /**
     * Waits until BikeListFragment has replaced the categories and its list has an adapter, which
     * means the models have loaded.
     */
    private static ListView openCategory(MainActivity activity, int position) {
        ListView categories = activity.findViewById(R.id.lv_category);
        tap(categories, position);
        waitFor("the model list", () -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BikeListFragment
                && models(activity).getAdapter() != null);
        return models(activity);
    }

    private static ListView models(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).requireView().findViewById(R.id.lsBikeImageListView);
    }

    /** The picture that a model row shows, once it has arrived. */
    private static int rowPictureWidth(ListView list, int position) {
        // The row is built from a null convertView, so its picture load starts now. The wait
        // covers a download made off the main thread.
        ImageView picture = list.getAdapter().getView(position, null, list).findViewById(R.id.bike_image);
        waitFor("the row's picture", () -> picture.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) picture.getDrawable()).getBitmap() != null);
        return ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth();
    }

    /**
     * Depth-first search of the view tree; returns the first SearchView found, or null.
     */
    private static SearchView searchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aCategoryListsItsModelsFromTheServerThenFromTheCache() {
        MainActivity activity = startMain();
        ListView fromServer = openCategory(activity, 0);
        assertEquals(List.of("Blue Comet", "Ironhowl"), listed(fromServer));
        // This picture was fetched by URL from the server. The test pictures are 64 px wide.
        assertEquals(64, rowPictureWidth(fromServer, 0));

        runStartedServices();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        waitFor("Up to the categories", () -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);

        // Opened a second time, the category lists the same models from the cache, and the second
        // row's picture is decoded from base64 to the same width.
        ListView fromCache = openCategory(activity, 0);
        assertEquals(List.of("Blue Comet", "Ironhowl"), listed(fromCache));
        assertEquals("CR-100", ((BikeList) fromCache.getAdapter().getItem(0)).getProductID());
        assertEquals(64, rowPictureWidth(fromCache, 1));
        activity.onBackPressed();
        waitFor("Back to the categories", () -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainFragment);
    }

    @Test
    public void theScreenStaysFreeWhileTheCategoryLoads() {
        MainActivity activity = startMain();
        TestScheduler io = new TestScheduler();
        // All io work goes to a scheduler that runs nothing until triggerActions, so the screen
        // can be inspected while loading.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        try {
            tap(activity.findViewById(R.id.lv_category), 0);
            shadowOf(Looper.getMainLooper()).idle();
            // While loading, the list has no adapter and the progress bar shows, so the fetch is
            // not blocking the main thread.
            assertNull(models(activity).getAdapter());
            View progress = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).requireView().findViewById(R.id.progress_bar);
            assertEquals(View.VISIBLE, progress.getVisibility());
            io.triggerActions();
        } finally {
            // Reset in finally, so later tests get the normal io scheduler even when an assertion
            // fails.
            RxJavaPlugins.reset();
        }
        waitFor("the model list", () -> models(activity).getAdapter() != null);
        assertEquals(List.of("Blue Comet", "Ironhowl"), listed(models(activity)));
    }

    @Test
    public void offlineACategoryWithNothingCachedListsNoModels() {
        startMain();
        goOffline();
        // This activity starts offline after the first one loaded online. No service has run, so
        // category 1 has no cached models and lists none.
        ListView models = openCategory(startMain(), 1);
        assertEquals(0, models.getAdapter().getCount());
    }

    @Test
    public void toolbarSearchSuggestsAndListsCachedModels() {
        startMain();
        runStartedServices();
        MainActivity activity = startMain();
        SearchView search = searchView(activity.getWindow().getDecorView());
        assertNotNull(search);

        // Suggestions come from the cache: "comet" matches one model, read from the cursor's name
        // column.
        search.setQuery("comet", false);
        Cursor suggestions = search.getSuggestionsAdapter().getCursor();
        assertEquals(1, suggestions.getCount());
        suggestions.moveToFirst();
        assertEquals("Blue Comet", suggestions.getString(suggestions.getColumnIndex("name")));

        TextView field = search.findViewById(androidx.appcompat.R.id.search_src_text);
        ((AutoCompleteTextView) field).getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitFor("the search results", () -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BikeListFragment
                && models(activity).getAdapter() != null);
        ListView results = models(activity);
        assertEquals(List.of("Blue Comet"), listed(results));

        tap(results, 0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailedBikeInfoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("CR-100", details.getStringExtra("productID"));
    }

    @Test
    public void aNewDataVersionRebuildsTheCache() throws Exception {
        startMain();
        runStartedServices();
        String catalogue = Files.readString(CATALOGUE);
        try {
            // The catalogue copy is rewritten with version 2.0 and one renamed model, then
            // restored in finally so later tests see the original.
            Files.writeString(CATALOGUE, catalogue.replace("version 1.0", "version 2.0").replace("; Ironhowl ;", "; Ironhowl II ;"));
            startMain();
            runStartedServices();
        } finally {
            Files.writeString(CATALOGUE, catalogue);
        }
        assertEquals(2.0, Double.valueOf(DBAdapter.fetchCatagoreyData().get(0).getData_version()), 0);
        List<String> cached = new ArrayList<>();
        for (BikeList model : DBAdapter.getBikeList()) {
            cached.add(model.getBikeName() + " " + Double.valueOf(model.getData_version()));
        }
        // Every cached model must carry version 2.0 and the new name, with no 1.0 row left over.
        assertEquals(List.of("Blue Comet 2.0", "Ironhowl II 2.0", "Long Meadow 2.0", "Dune Fox 2.0"), cached);
        assertFalse(cached.contains("Ironhowl 1.0"));
        assertTrue(DBAdapter.fetchImageArray("CR-100").isEmpty());
    }
}
