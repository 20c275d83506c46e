// Stand-in for the ad service's banner loader (the ad SDK is not rebuilt here): it shows a plain
// placeholder banner in the given layout and reports it with Analytics.trackBannerAd(). No ad is
// fetched and nothing leaves the machine.
package com.mivorio.dev638528.app722231;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

public final class AdLoader {

    /** The banner each screen shows, until the screen stops. */
    private static final Map<Activity, View> BANNERS = new WeakHashMap<Activity, View>();

    private AdLoader() {
    }

    /** Shows a banner in the screen's content placement. */
    public static void loadInto(final Activity activity, final LinearLayout layout) {
        showAd(activity, layout, AdSettings.Placement.CONTENT);
    }

    /** Shows the placeholder banner in the layout (once) and reports it. */
    public static void showAd(final Activity activity, final LinearLayout layout,
            final AdSettings.Placement placement) {
        if (layout == null || BANNERS.get(activity) != null) {
            return;
        }
        final TextView banner = new TextView(activity);
        banner.setText(R.string.ad_placeholder);
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(Color.LTGRAY);
        banner.setTextColor(Color.DKGRAY);
        banner.setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
        layout.addView(banner, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setVisibility(View.VISIBLE);
        BANNERS.put(activity, banner);
        Analytics.trackBannerAd();
    }

    /** The screen stopped: its banner is taken down. */
    public static void onStop(final Activity activity) {
        final View banner = BANNERS.remove(activity);
        if (banner != null && banner.getParent() instanceof LinearLayout) {
            ((LinearLayout) banner.getParent()).removeView(banner);
        }
    }
}
