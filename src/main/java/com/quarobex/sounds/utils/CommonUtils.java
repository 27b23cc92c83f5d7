/*
 * Static helpers the screens share: a connectivity check on the active network, two typefaces, and
 * an alert whose OK button only closes it.
 */
package com.quarobex.sounds.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Helpers the screens share: the connection check, the two fonts and the plain alert.
 */
public class CommonUtils {

    /**
     * Returns false when there is no active network, and false when that network reports it is not
     * connected.
     */
    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Both font helpers return the platform's default typefaces, whatever context is passed.
     */
    public static Typeface changeFontBoldStyle(Context context) {
        return Typeface.DEFAULT_BOLD;
    }

    public static Typeface changeFontRegularStyle(Context context) {
        return Typeface.DEFAULT;
    }

    public static void showAlertDialog(Context context, int title, int message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
