package com.quarobex.sounds;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quarobex.sounds.services.DownloadService;
import com.quarobex.vancehines.adapters.DBAdapter;
import com.quarobex.vancehines.models.BikeList;
import com.quarobex.view.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs a test as the app runs on a phone: the stand-in server from stubs/ answers the app's hosts
 * (a copy of stubs/catalogue.txt that a test may change), and the helpers below do what the phone
 * does by itself: run the main looper, start the services that the app asked for, drop the network.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {

    public static final Path CATALOGUE = Path.of("target/stub-catalogue.txt");

    protected Application app;

    @Before
    public void startHost() throws Exception {
        startStubServer();
        app = RuntimeEnvironment.getApplication();
        // A new process on a phone: the helper that DBAdapter keeps in a static field is made
        // anew for this test's application, as SoundsApplication does at every start.
        Field helper = DBAdapter.class.getDeclaredField("DBHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        DBAdapter.init(app);
    }

    /** Starts stubs/SoundsServer.java on port 443 once for the whole run, on a fresh catalogue copy. */
    private static synchronized void startStubServer() throws IOException, InterruptedException {
        if (serverAnswers()) {
            return;
        }
        Files.copy(Path.of("stubs/catalogue.txt"), CATALOGUE, StandardCopyOption.REPLACE_EXISTING);
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "stubs/SoundsServer.java", System.getProperty("stub.keystore"), CATALOGUE.toString())
                .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !serverAnswers(); i++) {
            Thread.sleep(100);
        }
        if (!serverAnswers()) {
            fail("the stand-in server did not start: see target/stub-server.log");
        }
    }

    private static boolean serverAnswers() {
        try (Socket ignored = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static List<String> listed(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((BikeList) adapter.getItem(i)).getBikeName());
        }
        return names;
    }

    public static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView categories = activity.findViewById(R.id.lv_category);
        waitFor("the category list", () -> categories.getAdapter() != null);
        return activity;
    }

    /** Runs the main looper until the condition holds, as a phone's UI thread would. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Taps a list's row as a user does: the row's own view goes with the click. */
    public static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** Runs each DownloadService that the app asked for, to its end. */
    protected void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
            waitFor("DownloadService", () -> shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
        }
    }

    protected void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    protected void goOnline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected String latestAlertTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }
}
