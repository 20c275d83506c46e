/*
 * Looks up an entry of activity_000_classes by position, the array Podcast29904 also returns as
 * its parent names; an index outside the array gives "".
 */
package com.mivorio.dev638528.app722231;

import android.content.Context;

/**
 * Names the app's top-level screens (activity_000_classes) by their position.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /** The name of the top-level screen at the index, "" when there is none there. */
    public static String getName(final Context context, final int index) {
        final String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            return classNames[index];
        }
        return "";
    }
}
