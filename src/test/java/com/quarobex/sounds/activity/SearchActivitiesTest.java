/*
 * Runs the two search screens end to end against the test server and the cache. The online screen
 * lists the server's matches and opens product details; the offline screen lists cached matches.
 * Each screen hands a query to the other when connectivity is not what it expects. The cache is
 * filled by startMain followed by runStartedServices. A hand-over is checked through the intent
 * the screen starts and through the screen finishing.
 */
package com.quarobex.sounds.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.quarobex.sounds.HostedTest;
import com.quarobex.sounds.R;
import com.quarobex.view.DetailedBikeInfoActivity;
import com.quarobex.view.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.List;

public class SearchActivitiesTest extends HostedTest {

    /**
     * With a query, the intent carries searchTag 1 and searchQuery, the same extras assertStarted
     * expects on a hand-over. A null query opens the screen with neither.
     */
    private static <T extends Activity> T startSearch(Class<T> screen, String query) {
        Intent intent = new Intent();
        if (query != null) {
            intent.putExtra("searchTag", 1).putExtra("searchQuery", query);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the search field with the search button, types the query and presses the keyboard's search key. */
    private static void typeQuery(Activity screen, String query) {
        screen.findViewById(R.id.btnSearch).performClick();
        EditText field = screen.findViewById(R.id.searchEditText);
        field.setText(query);
        // Runs the field's editor listener as the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static void waitForList(Activity screen, List<String> expected) {
        ListView list = screen.findViewById(R.id.lsimagelistview);
        // Results come after the screen's own loading, so the list is polled instead of read once.
        waitFor("the results " + expected, () -> listed(list).equals(expected));
    }

    private void assertStarted(Activity from, Class<?> screen, String query) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(query, next.getStringExtra("searchQuery"));
        assertEquals(1, next.getIntExtra("searchTag", 0));
        assertTrue(from.isFinishing());
    }

    @Test
    public void onlineSearchListsTheServersMatchesAndOpensOne() {
        OnlineSearchActivity screen = startSearch(OnlineSearchActivity.class, "blue comet");
        waitForList(screen, List.of("Blue Comet"));

        ListView list = screen.findViewById(R.id.lsimagelistview);
        tap(list, 0);
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(DetailedBikeInfoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("CR-100", details.getStringExtra("productID"));
    }

    @Test
    public void onlineSearchRunsTypedQueries() {
        OnlineSearchActivity screen = startSearch(OnlineSearchActivity.class, "blue comet");
        waitForList(screen, List.of("Blue Comet"));

        // The surrounding spaces are trimmed before searching, so this finds Dune Fox.
        typeQuery(screen, "  dune ");
        waitForList(screen, List.of("Dune Fox"));

        typeQuery(screen, "nothing like this");
        waitFor("the no-data alert", () -> app.getString(R.string.no_data_found).equals(latestAlertTitle()));

        // The dialog is dismissed first, so the check after the blank query shows that a query of
        // spaces starts no search.
        screen.progdialog.dismiss();
        typeQuery(screen, "   ");
        assertFalse(screen.progdialog.isShowing());
    }

    /** A connection that is down at the first check and back at every later one. */
    @Implements(ConnectivityManager.class)
    public static class ConnectionBackAfterFirstCheck extends ShadowConnectivityManager {
        /**
         * Static, and reset by the test before use, because it outlives each test.
         */
        static int checks;

        @Implementation
        protected NetworkInfo getActiveNetworkInfo() {
            return checks++ == 0 ? null : super.getActiveNetworkInfo();
        }
    }

    @Test
    @Config(shadows = ConnectionBackAfterFirstCheck.class)
    public void onlineSearchRunsWhenTheConnectionIsBackAtTheRecheck() {
        ConnectionBackAfterFirstCheck.checks = 0;
        // The screen must recheck after the failed first check and still list the match.
        waitForList(startSearch(OnlineSearchActivity.class, "blue comet"), List.of("Blue Comet"));
    }

    @Test
    public void offlineOnlineSearchHandsCachedMatchesToTheOfflineScreen() {
        startMain();
        runStartedServices();
        OnlineSearchActivity screen = startSearch(OnlineSearchActivity.class, null);
        // The screen opened online with no query; the network is dropped before typing, so the
        // query goes to the offline screen instead of the server.
        goOffline();
        typeQuery(screen, "blue comet");
        assertStarted(screen, OfflineSearchActivity.class, "blue comet");
    }

    @Test
    public void offlineSearchListsCachedMatchesAndHandsTypedQueriesOnlineToTheServer() {
        startMain();
        runStartedServices();
        goOffline();
        OfflineSearchActivity screen = startSearch(OfflineSearchActivity.class, "o");
        // Each of the four cached names contains "o".
        waitForList(screen, List.of("Blue Comet", "Ironhowl", "Long Meadow", "Dune Fox"));
        // Even with matches, the offline screen shows an alert titled R.string.alert.
        assertEquals(app.getString(R.string.alert), latestAlertTitle());

        typeQuery(screen, "blue comet");
        waitForList(screen, List.of("Blue Comet"));
        typeQuery(screen, "nothing like this");
        assertEquals(app.getString(R.string.no_data_found), latestAlertTitle());

        goOnline();
        typeQuery(screen, "dune");
        // Unlike the immediate check of the offline hand-over above, this one is polled until the
        // screen is finishing.
        waitFor("the hand-over to the online screen", screen::isFinishing);
        assertStarted(screen, OnlineSearchActivity.class, "dune");
    }

    @Test
    public void offlineScreenOpenedForACategoryListsItsCachedModels() {
        startMain();
        runStartedServices();
        // Opened with BikeCategoryName instead of a query, the screen lists only that category's
        // cached models.
        OfflineSearchActivity screen = Robolectric.buildActivity(OfflineSearchActivity.class, new Intent().putExtra("BikeCategoryName", "Cruisers")).setup().get();
        waitForList(screen, List.of("Blue Comet", "Ironhowl"));
    }

    @Test
    public void backButtonsOfBothScreensReturnToMain() {
        for (Class<? extends Activity> type : List.of(OnlineSearchActivity.class, OfflineSearchActivity.class)) {
            // Each screen is tried with its own back button and with system Back. Both must bring
            // MainActivity forward with REORDER_TO_FRONT and finish the screen.
            for (boolean button : new boolean[]{true, false}) {
                Activity screen = startSearch(type, "comet");
                if (button) {
                    screen.findViewById(R.id.btnBack).performClick();
                } else {
                    screen.onBackPressed();
                }
                Intent main = shadowOf(screen).getNextStartedActivity();
                assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
                assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
                assertTrue(screen.isFinishing());
            }
        }
    }
}
