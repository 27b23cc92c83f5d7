package com.quarobex.sounds;

import com.quarobex.view.MainActivity;

import org.junit.Test;

/**
 * The app's start (see README): with the stand-in server up, launches MainActivity under
 * Robolectric, lets it load, runs the caching service it asks for and prints what the screen lists.
 * Left out of the test run; `mvn test -Dtest=StartApp` runs it.
 */
public class StartApp extends HostedTest {

    @Test
    public void start() {
        MainActivity activity = startMain();
        runStartedServices();
        System.out.println("QuaroBex Sounds lists these categories: " + listed(activity.findViewById(R.id.lv_category)));
    }
}
