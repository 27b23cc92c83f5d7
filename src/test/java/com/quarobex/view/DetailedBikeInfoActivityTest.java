package com.quarobex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quarobex.sounds.HostedTest;
import com.quarobex.sounds.R;
import com.quarobex.vancehines.models.BikeList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

public class DetailedBikeInfoActivityTest extends HostedTest {

    /** Opens the screen with the extras that BikeListFragment gives it and lets it finish loading. */
    static DetailedBikeInfoActivity openDetails(String productID, String category, String name) throws Exception {
        return loaded(Robolectric.buildActivity(DetailedBikeInfoActivity.class, details(productID, category, name)).setup().get());
    }

    private static Intent details(String productID, String category, String name) {
        return new Intent().putExtra("productID", productID).putExtra("BikeCategory", category).putExtra("BikeName", name);
    }

    /** Lets the screen finish the load that its last resume started. */
    private static DetailedBikeInfoActivity loaded(DetailedBikeInfoActivity activity) throws Exception {
        waitFor("the product details", () -> activity.getAsyncImagesAndDetails() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        if (activity.getAsyncImagesAndDetails() != null) {
            activity.getAsyncSounds().get(30, TimeUnit.SECONDS);
            activity.getAsyncImagesAndDetails().get(30, TimeUnit.SECONDS);
            waitFor("the loaded screen", () -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        }
        return activity;
    }

    private static String text(DetailedBikeInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> shownLines(LinearLayout layout) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            lines.add(((TextView) layout.getChildAt(i)).getText().toString());
        }
        return lines;
    }

    @Test
    public void showsTheModelOnlineAndThenFromTheCacheOffline() throws Exception {
        for (boolean online : new boolean[]{true, false}) {
            if (!online) {
                goOffline();
            }
            DetailedBikeInfoActivity activity = openDetails("CR-100", "Cruisers", "Blue Comet");
            assertEquals("BLUE COMET", text(activity, R.id.tvBikeName));
            assertEquals("CRUISERS", text(activity, R.id.tvBikeCategory));
            assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
            assertEquals(3, ((LinearLayout) activity.findViewById(R.id.page_indicator_layout)).getChildCount());

            activity.findViewById(R.id.btnView).performClick();
            assertTrue(activity.findViewById(R.id.linearLayoutInfo).isShown());
            assertEquals("Product ID: CR-100\nParts/DragID: 1801-0101", text(activity, R.id.tvProductInfo));
            assertEquals(List.of("Stainless steel headers", "Black ceramic finish", "Deep idle tone"),
                    shownLines(activity.findViewById(R.id.info_layout)));
            assertEquals("Tucker ID: 112-3101", text(activity, R.id.tvTuckerID));
            assertEquals("MSRP $899.99", text(activity, R.id.tvPrice));
        }
    }

    @Test
    public void theScreenStaysFreeWhileTheDetailsLoad() throws Exception {
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        DetailedBikeInfoActivity activity;
        try {
            activity = Robolectric.buildActivity(DetailedBikeInfoActivity.class, details("CR-100", "Cruisers", "Blue Comet")).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(activity.getAsyncImagesAndDetails());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
            io.triggerActions();
        } finally {
            RxJavaPlugins.reset();
        }
        assertEquals("BLUE COMET", text(loaded(activity), R.id.tvBikeName));
    }

    @Test
    public void comingBackToTheScreenShowsItsDetailsOnce() throws Exception {
        ActivityController<DetailedBikeInfoActivity> screen = Robolectric.buildActivity(DetailedBikeInfoActivity.class, details("CR-100", "Cruisers", "Blue Comet")).setup();
        DetailedBikeInfoActivity activity = loaded(screen.get());
        activity.setAsyncImagesAndDetails(null);
        // As when the user comes back from the browser that a buy-now link opened.
        screen.pause().stop().restart().start().resume();
        loaded(activity);

        assertEquals("Product ID: CR-100\nParts/DragID: 1801-0101", text(activity, R.id.tvProductInfo));
        assertEquals(List.of("Stainless steel headers", "Black ceramic finish", "Deep idle tone"),
                shownLines(activity.findViewById(R.id.info_layout)));
        activity.findViewById(R.id.btnBuyNow).performClick();
        ListView links = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview_category);
        assertEquals(2, links.getAdapter().getCount());
    }

    @Test
    public void offlineWithNothingCachedShowsTheNoDataAlert() throws Exception {
        goOffline();
        openDetails("TR-400", "Touring", "Dune Fox");
        assertEquals(app.getString(R.string.no_db_data_connect_internet), latestAlertTitle());
    }

    @Test
    public void choosesPlaysPausesAndMutesASound() throws Exception {
        DetailedBikeInfoActivity activity = openDetails("CR-100", "Cruisers", "Blue Comet");
        ListView sounds = activity.findViewById(R.id.sound_list_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < sounds.getAdapter().getCount(); i++) {
            names.add(((BikeList) sounds.getAdapter().getItem(i)).getSounds_name());
        }
        assertEquals(List.of("IDLE", "PASS BY", "TAKE OFF"), names);

        activity.findViewById(R.id.btn_select_sound).performClick();
        assertTrue(activity.findViewById(R.id.soundLayout).isShown());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.getCacheDir() + "/musicfile.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tap(sounds, 1);
        assertEquals("PASS BY", text(activity, R.id.btn_select_sound));
        assertFalse(activity.findViewById(R.id.soundLayout).isShown());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        activity.findViewById(R.id.btnPlay).performClick();
        assertTrue(activity.getMediaPlayer().isPlaying());
        activity.findViewById(R.id.btnVolume).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.findViewById(R.id.btnVolume).performClick();
        assertEquals(14, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.findViewById(R.id.btnPlay).performClick();
        assertFalse(activity.getMediaPlayer().isPlaying());
    }

    @Test
    public void buyNowListsTheLinksAndOpensOne() throws Exception {
        DetailedBikeInfoActivity activity = openDetails("CR-100", "Cruisers", "Blue Comet");
        activity.findViewById(R.id.btnBuyNow).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView links = dialog.findViewById(R.id.listview_category);
        ListAdapter adapter = links.getAdapter();
        assertEquals(List.of("https://shop.example/cr-100", "https://parts.example/cr-100"), List.of(adapter.getItem(0), adapter.getItem(1)));
        assertEquals(2, adapter.getCount());

        tap(links, 1);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://parts.example/cr-100"), view.getData());
    }

    @Test
    public void buyNowWithoutLinksTakesTheButtonAway() throws Exception {
        DetailedBikeInfoActivity activity = openDetails("TR-300", "Touring", "Long Meadow");
        activity.findViewById(R.id.btnBuyNow).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.btnBuyNow).getVisibility());
    }

    @Test
    public void backClosesAnOpenPanelBeforeTheScreen() throws Exception {
        DetailedBikeInfoActivity activity = openDetails("CR-100", "Cruisers", "Blue Comet");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.getCacheDir() + "/musicfile.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tap(activity.findViewById(R.id.sound_list_view), 0);
        // A released player throws when used, as on a phone.
        shadowOf(activity.getMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        activity.findViewById(R.id.btnView).performClick();
        activity.onBackPressed();
        assertFalse(activity.findViewById(R.id.linearLayoutInfo).isShown());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.btnPlay).performClick();
        assertEquals(app.getString(R.string.alert), latestAlertTitle());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
