/*
 * Requests music-stream audio focus with itself as the listener, so later focus changes from the
 * system become AudioFocusCallback calls. requestFocus returns true only for a granted request and
 * false for any other result. The listener is this object, so it must stay in use for as long as
 * focus changes should reach the callback.
 */
package com.mivorio.dev638528.app722231;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    
    AudioManager audioManager;
    
    AudioFocusCallback focusCallback;
    
    public AudioFocusHelper (final Context context, final AudioFocusCallback audioFocusCallback) {
        
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        focusCallback = audioFocusCallback;
    }
    
    /**
     * durationHint goes straight to the system, for example AUDIOFOCUS_GAIN for a long hold.
     */
    public boolean requestFocus (final int durationHint) {

        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        
        // With no callback, focus changes are dropped.
        if (focusCallback != null) {
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusCallback.onFocusGained();
                break;
            // Permanent and transient loss both call onFocusLost(false). Only CAN_DUCK passes true, and
            // other codes are ignored.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusCallback.onFocusLost(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusCallback.onFocusLost(true);
                break;
            }
        }
    }
}
