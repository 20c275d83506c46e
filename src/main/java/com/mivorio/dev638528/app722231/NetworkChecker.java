/*
 * Keeps one static application Context, given by setContext, and answers isAvailable from the
 * ConnectivityManager's active network.
 */
package com.mivorio.dev638528.app722231;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether a network connection is up. The application Context is given once, by
 * MivorioApplication.onCreate, before any component asks.
 */
public final class NetworkChecker {

    private static Context context;

    private NetworkChecker() {
    }

    static void setContext(final Context appContext) {
        // Storing the application Context rather than the caller's avoids holding an activity in a
        // static field.
        context = appContext.getApplicationContext();
    }

    /**
     * The application Context, also used where no Context is passed (AudioCacheMap.getName).
     */
    static Context getContext() {
        return context;
    }

    public static boolean isAvailable() {
        // Before setContext runs, reports no network instead of failing.
        if (context == null)
            return false;
        final ConnectivityManager manager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No manager or no active network both count as offline.
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
