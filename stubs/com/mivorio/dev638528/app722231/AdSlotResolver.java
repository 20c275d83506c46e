// Stand-in for the ad service's slot lookup (the ad SDK is not rebuilt here): a screen's ad slot is
// its position among the top-level screens (activity_000_classes), the first slot for other screens.
package com.mivorio.dev638528.app722231;

import android.app.Activity;

public final class AdSlotResolver {

    private AdSlotResolver() {
    }

    public static int getAdSlot(final Activity activity) {
        final String[] classNames = activity.getResources().getStringArray(R.array.activity_000_classes);
        final String prefix = activity.getPackageName() + ".";
        for (int index = 0; index < classNames.length; index++) {
            if (activity.getClass().getName().equals(prefix + classNames[index])) {
                return index;
            }
        }
        return 0;
    }
}
