/*
 * Paints a scrim drawable over the system window inset bands after the layout's normal drawing.
 * fitSystemWindows stores a copy of the insets, turns drawing on only when a scrim exists, and
 * schedules a redraw. draw then paints four strips from that copy. The scrim's drawable callback
 * is set to this view on attach and cleared on detach, so an animated scrim can invalidate the
 * view only while it is attached.
 */
package com.mivorio.dev638528.app722231;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
	
	private Drawable insetsScrim;
	private Rect scrimBounds = new Rect();
	private Rect lastInsets;
	private OnInsetsCallback insetsCallback;
	
	public interface OnInsetsCallback { }

	public ScrimInsetsRelativeLayout (Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout (Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributes(context, attrs, defStyleAttr);
	}

	private void readAttributes (Context context, AttributeSet attrs, int defStyleAttr) {
		// Only the first styleable attribute is read, as the scrim drawable; it stays null when
		// the attribute is unset, and then nothing is painted.
		TypedArray a = context.obtainStyledAttributes(attrs, Attrs.Styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
		if (a != null) {
			insetsScrim = a.getDrawable(0);
			a.recycle();
			// Drawing starts off, so the scrim is not painted until insets arrive and
			// fitSystemWindows clears the flag.
			setWillNotDraw(true);
		}
	}

	@Override public void draw (Canvas c) {
		super.draw(c);
		int width = getWidth();
		int height = getHeight();
		if ((lastInsets != null) && (insetsScrim != null)) {
			int sc = c.save();
			// Undoing the scroll offset keeps the strips fixed to the visible area rather than
			// scrolling with the content.
			c.translate(getScrollX(), getScrollY());
			// Example at 1080x1920 with insets top 63, bottom 126, left and right 0: top strip
			// (0,0,1080,63), bottom (0,1794,1080,1920), and the side strips have zero width.
			scrimBounds.set(0, 0, width, lastInsets.top);
			insetsScrim.setBounds(scrimBounds);
			insetsScrim.draw(c);
			scrimBounds.set(0, height - lastInsets.bottom, width, height);
			insetsScrim.setBounds(scrimBounds);
			insetsScrim.draw(c);
			scrimBounds.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
			insetsScrim.setBounds(scrimBounds);
			insetsScrim.draw(c);
			scrimBounds.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
			insetsScrim.setBounds(scrimBounds);
			insetsScrim.draw(c);
			c.restoreToCount(sc);
		}
	}

	@Override protected boolean fitSystemWindows (Rect rect) {
		// Copied, so later changes to the caller's Rect do not move the strips.
		lastInsets = new Rect(rect);
		setWillNotDraw(insetsScrim == null);
		ViewCompat.postInvalidateOnAnimation(this);
		// Returning true reports the insets as consumed, and super is not called.
		return true;
	}

	@Override protected void onAttachedToWindow () {
		super.onAttachedToWindow();
		if (insetsScrim != null) insetsScrim.setCallback(this);
	}

	@Override protected void onDetachedFromWindow () {
		super.onDetachedFromWindow();
		if (insetsScrim != null) insetsScrim.setCallback(null);
	}

	public void setOnInsetsCallback (OnInsetsCallback callback) {
		insetsCallback = callback;
	}

}
