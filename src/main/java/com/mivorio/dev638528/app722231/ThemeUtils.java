/*
 * Resolves styles and colours without changing the context's own theme. resolveThemeAttr finds the
 * style id that an attribute names, getThemeFromResource builds a separate theme with that style
 * applied, and getThemeColor reads the primary text colour from such a theme.
 */
package com.mivorio.dev638528.app722231;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads theme attributes: the style a theme attribute names, a theme with that style applied, and
 * the colour of text and icons in such a theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource that the attribute names in the context's theme, 0 when the theme does not set it. */
    public static int resolveThemeAttr(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // With resolveRefs true, an attribute that refers to another attribute is followed to its
        // end; a literal value there has resourceId 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context's theme with the style applied over it, as a view styled with it would see it. */
    public static Resources.Theme getThemeFromResource(final Context context, final int styleId) {
        final Resources.Theme theme = context.getResources().newTheme();
        // Starting from a copy means applyStyle, with force true, overrides only the copy and not
        // the context's theme.
        theme.setTo(context.getTheme());
        theme.applyStyle(styleId, true);
        return theme;
    }

    /** The theme's primary text colour, which text and icons drawn in that theme take; 0 when unset. */
    public static int getThemeColor(final Resources.Theme theme) {
        final TypedArray array = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            return array.getColor(0, 0);
        } finally {
            // In finally, so the TypedArray is recycled even if getColor throws.
            array.recycle();
        }
    }
}
