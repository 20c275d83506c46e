/*
 * Paints a scrim drawable over the four edge bands covered by system-window insets, on top of this
 * linear layout's children, with the same logic as the frame variant. The drawable is read from
 * styled attributes at construction; fitSystemWindows stores the insets and requests a redraw, and
 * draw paints the bands after normal drawing.
 */
package com.mivorio.dev638528.app722231;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs,
                                   final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(final Context context, final AttributeSet attrs,
                      final int defStyle) {
        // Reads the frame variant's styleable array, so both layouts take the same attribute, and
        // its first attribute becomes the scrim.
        final TypedArray a = context.obtainStyledAttributes(attrs, Attrs.Styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a != null) {
            scrim = a.getDrawable(0);
            a.recycle();
            // Drawing stays off until fitSystemWindows turns it on, which it does only when a
            // scrim exists.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrim != null) {
            // Translating by the scroll offset keeps the bands at the visible edges;
            // restoreToCount undoes the translation afterwards.
            final int sc = canvas.save();
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Right
            scrimBounds.set(width - insets.right, insets.top, width,
                height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // Copied so later changes to the passed Rect do not alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);

        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so they are not passed on to the children.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // The callback lets an animated or changing drawable invalidate this view; it is
            // cleared on detach so the drawable holds no reference to it.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(final OnInsetsCallback callback) {
        insetsCallback = callback;
    }

    private OnInsetsCallback insetsCallback;

    private Drawable scrim;

    private Rect insets;

    private Rect scrimBounds = new Rect();

    public static interface OnInsetsCallback {
    }
}
