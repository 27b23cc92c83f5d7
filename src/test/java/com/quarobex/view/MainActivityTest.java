package com.quarobex.view;

import static org.junit.Assert.assertEquals;

import com.quarobex.sounds.HostedTest;
import com.quarobex.sounds.R;
import com.quarobex.vancehines.adapters.DBAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class MainActivityTest extends HostedTest {

    @Test
    public void onlineStartListsAndStoresTheServersCategories() {
        MainActivity activity = startMain();
        assertEquals(List.of("Cruisers", "Touring"), listed(activity.findViewById(R.id.lv_category)));
        assertEquals(1.0, Double.valueOf(DBAdapter.fetchCatagoreyData().get(0).getData_version()), 0);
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
