/*
 * Runs once per process, before any activity or service is created.
 */
package com.mivorio.dev638528.app722231;

import android.app.Application;

/**
 * Starts the analytics session once per process, when the app starts; AppLaunchListener reports
 * the launch when the session has started.
 */
public class MivorioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Comes first so NetworkChecker has a Context before any query.
        NetworkChecker.setContext(this);
        com.flurry.android.a.a(this, new AppLaunchListener());
    }
}
