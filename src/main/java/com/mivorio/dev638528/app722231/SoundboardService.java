/*
 * Runs soundboard playback on the shared AudioService base. onStartCommand maps each soundboard
 * action string to a base playback call. The action getters return those same strings, so intents
 * built from them come back to this service. play restarts a sound that is already playing, and
 * audio focus is requested as transient with ducking allowed.
 */
package com.mivorio.dev638528.app722231;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Soundboard playback: the position-saving, status-saving and playback-event hooks do nothing, so no
 * position or status is kept between plays.
 */
public class SoundboardService extends AudioService {

	@Override public IBinder onBind (Intent intent) {
		return new ServiceBinder<SoundboardService>(this);
	}

	@Override public void onPrepared (MediaPlayer mp) {
		// State is set before the notification and the state-change broadcast, so listeners see
		// Playing.
		setState(PlaybackState.Playing);
		updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		notifyStateChanged();
	}

	@Override final int getAudioServiceType () { return 1; }
	@Override final int getNotificationId () { return 2; }
	@Override protected final void onPlaybackComplete () { }
	@Override final protected void onPlaybackStart () { }
	@Override final protected void onPlaybackPause () { }
	@Override final protected void onPlaybackStop () { }
	@Override protected final void savePlaybackPosition (String url, long offset) { }
	@Override protected final void clearPlaybackPosition (String url) { }
	@Override protected final void savePlaybackStatus (CacheItem.CacheStatus status) { }

	@Override final void play (Intent intent) {
		// The seek happens only for a player that supports it. Otherwise the base play runs
		// without rewinding.
		if ((state == PlaybackState.Playing) && (player != null) && (player.supports(AudioPlayer.PlayerCommand.SEEK_TO))) {
			// Restart the current sound from the beginning
			player.seekTo(0);
		}
		super.play(intent);
	}

	@Override final void tryToGetAudioFocus () {
		// Requests focus only when not already Focused. A denied request leaves the mode
		// unchanged, so the next play tries again, and nothing is requested when no helper exists.
		if (audioMode != AudioMode.Focused) {
			if (audioFocusHelper != null) {
				if (audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
					audioMode = AudioMode.Focused;
				}
			}
		}
	}

	@Override public int onStartCommand (Intent intent, int flags, int startId) {
		// A null intent or an unmatched action does nothing; the service just returns.
		if (intent != null) {
			String action = intent.getAction();
			// These strings must match the getters below, or intents built from them would be
			// ignored.
			if ("com.mivorio.dev638528.app722231.soundboard.action.PLAY".equals(action)) {
				play(intent);
			} else if ("com.mivorio.dev638528.app722231.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.mivorio.dev638528.app722231.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.mivorio.dev638528.app722231.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.mivorio.dev638528.app722231.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.mivorio.dev638528.app722231.soundboard.action.URL".equals(action)) {
				handleUrl(intent);
			} else if ("com.mivorio.dev638528.app722231.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.mivorio.dev638528.app722231.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		// START_NOT_STICKY tells the system not to recreate the service after it is killed unless
		// new start intents are pending.
		return START_NOT_STICKY;
	}

	@Override public final String getPlayAction () { return "com.mivorio.dev638528.app722231.soundboard.action.PLAY"; }
	@Override public final String getPauseAction () { return "com.mivorio.dev638528.app722231.soundboard.action.PAUSE"; }
	@Override public final String getStopAction () { return "com.mivorio.dev638528.app722231.soundboard.action.STOP"; }
	@Override public final String getSkipAction () { return "com.mivorio.dev638528.app722231.soundboard.action.SKIP"; }
	@Override public final String getRewindAction () { return "com.mivorio.dev638528.app722231.soundboard.action.REWIND"; }

}
