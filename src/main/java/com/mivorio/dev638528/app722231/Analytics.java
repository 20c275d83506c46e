/*
 * Static helpers that send named events with a map of string parameters through a.a(String, Map),
 * each guarded by a.a() so nothing is sent unless that returns true. Every event carries the same
 * package_name value.
 */
package com.mivorio.dev638528.app722231;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class Analytics {

    public static void trackPageView(final String activity) {
        if (a.a()) {
            final Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("package_name", "com.mivorio.dev638528.app722231");
            // A null or empty activity leaves out activity_type rather than sending a blank value.
            if (activity != null && !activity.equals("")) {
                parameters.put("activity_type", activity);
            }
            a.a("page_view", parameters);
        }
    }

    public static boolean isTrackingEnabled() {
        return a.a();
    }

    public static void endSession() {
        if (a.a()) {
            a.b();
        }
    }

    public static void trackBannerAd() {
        if (a.a()) {
            final Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("package_name", "com.mivorio.dev638528.app722231");
            a.a("banner_ad", parameters);
        }
    }
}
