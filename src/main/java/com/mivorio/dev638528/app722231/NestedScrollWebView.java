/*
 * Implements NestedScrollingChild by delegating each method to a NestedScrollingChildHelper, using
 * touch type 0 where a type is passed. onTouchEvent starts a vertical nested scroll on ACTION_DOWN
 * and offers each move's delta to the parent before and after the view's own share. It stops the
 * nested scroll on up, cancel and pointer changes. Because the parent may move this view in the
 * window mid-gesture, the accumulated shift is added back to each event so the WebView sees steady
 * coordinates.
 */
package com.mivorio.dev638528.app722231;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * A WebView that passes its vertical scrolling on to a nested scrolling parent.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Raw y of the last move, corrected for any window shift, used to compute the next delta.
     */
    private int lastY;
    /**
     * Total vertical shift of this view in the window during the current gesture. It is reset on
     * ACTION_DOWN.
     */
    private int scrollOffset;
    /**
     * Output arrays reused across moves to avoid allocating on each event. Index 1 holds the
     * vertical value.
     */
    private final int[] scrollOffsetInWindow = new int[2];
    private final int[] scrollConsumed = new int[2];
    private NestedScrollingChildHelper helper;

    public NestedScrollWebView(Context context) {
        super(context);
        initHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attr) {
        super(context, attr);
        initHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        initHelper();
    }

    private void initHelper() {
        helper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return helper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return helper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return helper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return helper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        // Type 0 is the touch type, matching the type used by start and stop below.
        return helper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return helper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean returnValue = false;

        // Both carry the gesture's accumulated parent shift. The copy is adjusted further and
        // dispatched for moves, the original for the other actions.
        final MotionEvent clonedEvent = MotionEvent.obtain(event);
        final int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            scrollOffset = 0;
        }

        // Read before the offsets are applied, so lastY and the deltas stay in the view's own raw
        // coordinates.
        final int y = (int) event.getY();
        event.offsetLocation(0, scrollOffset);
        clonedEvent.offsetLocation(0, scrollOffset);

        switch (action) {

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_DOWN:
                lastY = y;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up, which means the content should scroll down.
                int deltaY = lastY - y;

                // The parent gets the first claim on the delta, and what it consumed is removed
                // before the view takes its share.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffsetInWindow)) {
                    deltaY -= scrollConsumed[1];
                    clonedEvent.offsetLocation(0, scrollOffsetInWindow[1]);
                    scrollOffset += scrollOffsetInWindow[1];
                }

                final int oldY = getScrollY();
                lastY = y - scrollOffsetInWindow[1];
                // Splits the remaining delta at the top edge. For example, scrollY 5 with deltaY
                // -20 gives newScrollY 0, dyConsumed -5 and dyUnconsumed -15, and the -15 goes to
                // the parent.
                final int newScrollY = Math.max(0, oldY + deltaY);
                final int dyConsumed = newScrollY - oldY;
                final int dyUnconsumed = deltaY - dyConsumed;

                // dyConsumed is only reported here. The WebView's own scrolling comes from
                // super.onTouchEvent handling the adjusted copy.
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffsetInWindow)) {
                    lastY -= scrollOffsetInWindow[1];
                    clonedEvent.offsetLocation(0, scrollOffsetInWindow[1]);
                    scrollOffset += scrollOffsetInWindow[1];
                }

                returnValue = super.onTouchEvent(clonedEvent);
                break;
        }

        // Only the copy obtained above is recycled, because the original event belongs to the
        // caller.
        clonedEvent.recycle();

        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        helper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return helper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        helper.stopNestedScroll(0);
    }
}
