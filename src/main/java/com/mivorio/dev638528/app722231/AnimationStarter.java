/*
 * A Runnable that starts a stored animation on a view when run, holding the view weakly so this
 * runner does not keep it reachable.
 */
package com.mivorio.dev638528.app722231;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;
    
    public AnimationStarter (final View view, final Animation animation) {
        viewRef = new WeakReference<View> (view);
        this.animation = animation;
    }
    
    @Override
    public void run() {
        final View view = viewRef.get();
        
        // Does nothing if the view was collected, no animation was given, or the view is GONE.
        if (view != null && animation != null && view.getVisibility() != View.GONE) {
            view.startAnimation(animation);
        }
    }
}
