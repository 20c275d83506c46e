/*
 * A TextView that always reports itself focused and passes on only focus gains, whether for the
 * view or its window. As a result, TextView behavior that depends on focus stays on after focus is
 * lost.
 */
package com.mivorio.dev638528.app722231;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	
	public ScrollingTextView (Context context) {
		super(context);
	}

	public ScrollingTextView (Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override public boolean isFocused () {
		return true;
	}

	@Override protected void onFocusChanged (boolean focused, int direction, Rect previouslyFocusedRect) {
		// Losses are dropped, so TextView never sees itself unfocused.
		if (focused) super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override public void onWindowFocusChanged (boolean hasWindowFocus) {
		if (hasWindowFocus) super.onWindowFocusChanged(hasWindowFocus);
	}

}
