/*
 * A LinearLayout that fades itself out and then sets itself GONE. The constructor reads a duration
 * from the first styleable attribute, defaulting to 300, and applies it to the fade animation
 * loaded from resources. It also attaches the listener that hides the panel. SavedState carries a
 * visibility value through a Parcel after the base view state.
 */
package com.mivorio.dev638528.app722231;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	
	/**
	 * Duration in milliseconds, as Animation.setDuration takes it.
	 */
	private int duration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;
	
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		
		@Override public final void onAnimationEnd(Animation animation) {
			// The panel is hidden once its animation ends.
			setVisibility(View.GONE);
		}

		@Override public final void onAnimationRepeat(Animation animation) { }

		@Override public final void onAnimationStart (Animation animation) { }
		
	};

	public SlidingPanel (Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, Attrs.Styleable.SlidingPanel, 0, 0);
		duration = a.getInt(0, 300);
		a.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		fadeAnimation.setDuration(duration);
		// One Animation object is reused for every fadeOut call, so each call restarts the same
		// fade.
		fadeAnimation.setAnimationListener(animationListener);
	}

	/**
	 * Fades the panel out; the listener hides it when the fade ends.
	 */
	public void fadeOut () {
		startAnimation(fadeAnimation);
	}
	
	static class SavedState extends View.BaseSavedState {
		
		int savedVisibility;

		/**
		 * The Parcelable contract needs a public static CREATOR to rebuild SavedState from a
		 * Parcel.
		 */
		@SuppressWarnings ("unused") public static final Parcelable.Creator<SavedState> CREATOR =
			new Parcelable.Creator<SavedState>() {
			
				@Override public SavedState createFromParcel (Parcel in) {
					return new SavedState(in);
				}
			
				@Override public SavedState[] newArray (int size) {
					return new SavedState[size];
				}
			
		};

		private SavedState (Parcel in) {
			super(in);
			// Must read in the same order writeToParcel writes: the base state first, then the
			// visibility int.
			savedVisibility = in.readInt();
		}

		@Override public void writeToParcel (Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(savedVisibility);
		}

	}

}
