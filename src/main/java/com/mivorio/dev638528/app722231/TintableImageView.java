/*
 * An ImageView that tints its content with a color filter, using SRC_IN by default. The
 * ColorStateList comes from the first styleable attribute. readAttributes loads the list and
 * applies it once, and drawableStateChanged applies it again when the list varies by state.
 */
package com.mivorio.dev638528.app722231;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	private ColorStateList tintList;
	
	public TintableImageView (Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public TintableImageView (Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributes(context, attrs, defStyleAttr);
	}
	
	private void applyTint () {
		if (tintList != null) {
			// Picks the color for the current drawable state, or 0 if no state in the list
			// matches.
			int color = tintList.getColorForState(getDrawableState(), 0);
	        setColorFilter(color, tintMode);
		}
	}
	
	private void readAttributes (Context context, AttributeSet attrs, int defStyle) {
        try {
	        if (context != null) {
	        	TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, Attrs.Styleable.TintableImageView, defStyle, 0);
	        	int tintListResId = a.getResourceId(0, 0);
	        	try {
			        if (tintListResId != 0) {
			            // A resource id is resolved through AppCompatResources; otherwise an
			            // inline color value is read.
			            tintList = AppCompatResources.getColorStateList(context, tintListResId);
			        } else {
			            tintList = a.getColorStateList(0);
			        }
	        	} finally {
			        // Recycled in finally, so a failed lookup still releases the array.
			        a.recycle();
	        	}
	        	applyTint();
	        }
        } catch (Resources.NotFoundException e) {
            /* ignore */
        }
	}

	@Override protected void drawableStateChanged () {
		super.drawableStateChanged();
		// A list that does not vary by state keeps the filter set at construction, so there is
		// nothing to reapply.
		if ((tintList != null) && tintList.isStateful()) applyTint();
	}

}
