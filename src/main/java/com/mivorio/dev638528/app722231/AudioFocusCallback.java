/*
 * Receiver for AudioFocusHelper, which passes canDuck true only for duckable transient loss.
 */
package com.mivorio.dev638528.app722231;

public interface AudioFocusCallback {
    public void onFocusLost(boolean canDuck);
    public void onFocusGained();
}
