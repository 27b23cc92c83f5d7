package com.quarobex.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.quarobex.sounds.HostedTest;
import com.quarobex.sounds.R;
import com.quarobex.vancehines.adapters.DBAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

public class MainActivityTest extends HostedTest {

    @Test
    public void onlineStartListsAndStoresTheServersCategories() {
        MainActivity activity = startMain();
        assertEquals(List.of("Cruisers", "Touring"), listed(activity.findViewById(R.id.lv_category)));
        assertEquals(1.0, Double.valueOf(DBAdapter.fetchCatagoreyData().get(0).getData_version()), 0);
    }

    @Test
    public void aCategoryTappedWhileTheListReloadsOpens() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView categories = main.get().findViewById(R.id.lv_category);
        waitFor("the category list", () -> categories.getAdapter() != null);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> new TestScheduler());
        try {
            main.pause().resume();
            tap(categories, 1);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            RxJavaPlugins.reset();
        }
        BikeListFragment opened = (BikeListFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("Touring", opened.getMBikeCategoryName());
    }

    @Test
    public void offlineStartListsTheStoredCategories() {
        startMain();
        goOffline();
        MainActivity offline = startMain();
        assertEquals(List.of("Cruisers", "Touring"), listed(offline.findViewById(R.id.lv_category)));
    }

    @Test
    public void offlineStartWithoutDatabaseAsksForAConnection() {
        goOffline();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(app.getString(R.string.no_db_data_connect_internet), latestAlertTitle());
    }
}
