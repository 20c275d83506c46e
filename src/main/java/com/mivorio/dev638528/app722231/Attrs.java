/*
 * Groups the attribute id arrays that the app's custom views pass to the styled-attribute lookup,
 * one single-entry array per view.
 */
package com.mivorio.dev638528.app722231;

/**
 * Attribute arrays of the app's styleable views (see res/values/attrs.xml). Each class reads
 * index 0 of its array.
 */
final class Attrs {

    private Attrs() {}

    /**
     * Nested so each array reads as Attrs.Styleable plus the view's name.
     */
    static final class Styleable {

        /** The fade's duration in milliseconds. */
        static final int[] SlidingPanel = { R.attr.duration };

        /** The scrim drawable painted over the insets. */
        static final int[] ScrimInsetsFrameLayout = { R.attr.insetForeground };

        /** The tint: a colour state list or a plain colour. */
        static final int[] TintableImageView = { R.attr.tint };

        private Styleable() {}
    }
}
