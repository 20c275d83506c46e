// Stand-in for the Flurry analytics SDK (the SDK that Maven Central serves has no class of this name
// and starts no session without an API key, which the app has none of): a session that is active
// once started, with events and session properties written to logcat. Nothing leaves the machine.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class a {
    private static final String TAG = "Flurry";
    private static boolean active;

    private a() {}

    /** Starts the session, once per process, and tells the listener. */
    public static synchronized void a(final Context context, final b listener) {
        if (active) {
            return;
        }
        active = true;
        Log.i(TAG, "session started for " + context.getPackageName());
        if (listener != null) {
            listener.a();
        }
    }

    /** Whether a session is active. */
    public static synchronized boolean a() {
        return active;
    }

    /** Logs an event with its parameters. */
    public static void a(final String event, final Map<String, String> parameters) {
        Log.i(TAG, "event " + event + " " + parameters);
    }

    /** Sets a session property. */
    public static void a(final String name, final String value) {
        Log.i(TAG, "property " + name + "=" + value);
    }

    /** Ends the session. */
    public static synchronized void b() {
        active = false;
        Log.i(TAG, "session ended");
    }
}
