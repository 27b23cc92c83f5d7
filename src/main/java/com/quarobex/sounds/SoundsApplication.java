package com.quarobex.sounds;

import android.app.Application;

import com.quarobex.vancehines.adapters.DBAdapter;

/**
 * Opens the shared database helper once, before any screen or the service, however the app is started.
 */
public class SoundsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DBAdapter.init(this);
    }
}
