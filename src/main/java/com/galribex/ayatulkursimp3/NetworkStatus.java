package com.galribex.ayatulkursimp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state. The app's screen hands it the application context when it is
 * created.
 */
final class NetworkStatus {
    private static Context appContext;

    private NetworkStatus() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetwork() {
        if (appContext == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** True when a network exists and a connection through it is possible. */
    static boolean isAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isAvailable();
    }

    /** True when a network is connected. */
    static boolean isOnline() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }
}
