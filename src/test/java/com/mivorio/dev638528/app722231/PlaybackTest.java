/*
 * Robolectric tests drive AudioService and SoundboardService through start intents, their binder
 * and audio-focus callbacks. They check the shadow MediaPlayer's data source, the playback state,
 * broadcasts, the notification and the positions kept in a bound AudioCacheService. setUp builds
 * one cache service and registers its binder, so every bind to that component reaches the same
 * instance, which the tests then read. setUp also expands the resource arrays into the playlist
 * that start() hands to each service through its binder. send() delivers one command and then
 * idles the main looper, so prepare and broadcast callbacks have run before the next assertion.
 */
package com.mivorio.dev638528.app722231;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix for every action, extra and broadcast name used below, as in PKG +
     * "audio.action.PLAY".
     */
    private static final String PKG = "com.mivorio.dev638528.app722231.";

    private Application app;
    private AudioCacheService cache;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports a 60000 ms duration and no preparation delay, so preparing
        // finishes on the next idle and seeks to 7000 stay inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
        // File-descriptor sources become "fd@" plus their offset, so the embedded-asset check can
        // build the same string from the asset's own start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binds to the cache component now get this instance's binder, so the services under test
        // and the assertions share one cache.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        Resources res = app.getResources();
        // Item indexes used below come from these arrays: 0 is streamed, 1 is played from the
        // cache once marked downloaded, 3 is an asset and 4 is played from its file as given.
        playlist = new Playlist.PlaylistExpander("podcast", "url").expand(res.getStringArray(R.array.files),
                res.getStringArray(R.array.titles), res.getStringArray(R.array.descriptions),
                res.getStringArray(R.array.types)).build();
    }

    /** The service as a client gets it: bound (the cache service bound too), playlist set through the binder. */
    private <T extends AudioService> T start(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        // Runs whatever the service posted during onCreate before it is bound and used.
        idle();
        @SuppressWarnings("unchecked")
        T bound = ((ServiceBinder<T>) service.onBind(new Intent(PKG + "audio.action.START"))).serviceReference.get();
        // The playlist must be set before any PLAY, because TRACK_INDEX extras index into it.
        bound.setPlaylist(playlist);
        return bound;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void send(AudioService service, String action, int track, int seekTo) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
        // A track of -1 sends no extras, for commands that act on the current track.
        if (track != -1) {
            // The player type 2 sent here is the value later read back from the STATE_CHANGED
            // broadcast.
            intent.putExtra(PKG + "extra.TRACK_INDEX", track).putExtra(PKG + "extra.PLAYER_TYPE", 2)
                    .putExtra(PKG + "extra.SEEK_TO", seekTo);
        }
        // onStartCommand is called directly, so the idle after it is what runs the work the
        // command posted.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void send(AudioService service, String action) {
        send(service, action, -1, 0);
    }

    private Intent last(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Scans newest first, so the most recent broadcast of that action wins; null when none was
        // sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().equals(PKG + "broadcast." + action)) {
                return sent.get(i);
            }
        }
        return null;
    }

    private static ShadowMediaPlayer shadow(AudioService service) {
        // Reads whatever MediaPlayer the service holds at call time.
        return shadowOf(service.player.mediaPlayer);
    }

    private String file(int track) {
        return playlist.getItem(track).file;
    }

    @Test
    public void playsEachKindOfItemFromItsSource() throws Exception {
        AudioService service = start(AudioService.class);
        // Marking item 1 downloaded makes its PLAY use the cached path instead of its file.
        cache.setDownloaded(file(1), true);

        // No idle follows yet, so the service is still Preparing until the looper runs the
        // prepared callback.
        service.onStartCommand(new Intent(PKG + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PKG + "extra.TRACK_INDEX", 0).putExtra(PKG + "extra.SEEK_TO", 5000), 0, 1);
        assertEquals(AudioService.PlaybackState.Preparing, service.state);
        idle();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(DataSource.toDataSource(file(0)), shadow(service).getDataSource());
        assertTrue(service.isStreaming() && service.player.mediaPlayer.isPlaying());
        // The 5000 ms SEEK_TO extra is applied once preparation completes.
        assertEquals(5000, service.getPosition());
        // The service also writes its state into the shared playlist object.
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        send(service, PKG + "audio.action.PLAY", 1, 0);
        assertEquals(DataSource.toDataSource(cache.getPath(file(1))), shadow(service).getDataSource());
        assertTrue(service.isPlayingLocal());
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(PKG + "extra.TRACK_INDEX", -1));

        send(service, PKG + "audio.action.PLAY", 3, 0);
        AssetFileDescriptor asset = app.getAssets().openFd(file(3));
        // The asset is opened as a file descriptor; the transform set in setUp turns it into "fd@"
        // plus its offset.
        assertEquals(DataSource.toDataSource("fd@" + asset.getStartOffset()), shadow(service).getDataSource());

        send(service, PKG + "audio.action.PLAY", 4, 0);
        assertEquals(DataSource.toDataSource(file(4)), shadow(service).getDataSource());
        Intent changed = last("STATE_CHANGED");
        assertEquals("Playing", changed.getStringExtra(PKG + "extra.STATE"));
        // The player type passed in the PLAY intent is echoed in the state broadcast.
        assertEquals(2, changed.getIntExtra(PKG + "extra.PLAYER_TYPE", 0));
        assertTrue(playlist.getItem(4).matches(changed.getParcelableExtra(PKG + "extra.CURRENT_ITEM")));
        assertEquals(4, playlist.getCurrentIndex());
    }

    @Test
    public void controlsKeepPositionsAndNotify() {
        AudioService service = start(AudioService.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        send(service, PKG + "audio.action.PLAY", 0, 0);
        // Notification id 1 is posted once playback starts.
        assertNotNull(shadowOf(notifications).getNotification(1));

        // Called directly rather than by intent; the idle delivers POSITION_CHANGED.
        service.seekTo(7000);
        idle();
        Intent moved = last("POSITION_CHANGED");
        assertEquals(file(0), moved.getStringExtra(PKG + "extra.FILE"));
        assertEquals(7000, moved.getIntExtra(PKG + "extra.SEEK_POSITION", -1));
        send(service, PKG + "audio.action.PAUSE");
        assertTrue(service.isPaused() && !service.player.mediaPlayer.isPlaying());
        // Pausing stores the current position, 7000, in the cache under the item's file.
        assertEquals(7000, cache.getInt(file(0)));
        assertEquals("Paused", last("STATE_CHANGED").getStringExtra(PKG + "extra.STATE"));

        // The conditional actions only act when the state matches, so each one toggles the state
        // here.
        send(service, PKG + "audio.action.PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        send(service, PKG + "audio.action.PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        // PLAY on the already loaded, paused track still applies the new SEEK_TO of 2000.
        send(service, PKG + "audio.action.PLAY", 0, 2000);
        assertTrue(service.isPlaying());
        assertEquals(2000, service.getPosition());

        send(service, PKG + "audio.action.REWIND");
        assertEquals(0, service.getPosition());
        assertEquals(0, last("POSITION_CHANGED").getIntExtra(PKG + "extra.SEEK_POSITION", -1));

        // SKIP goes from index 0 to 1 and keeps playing.
        send(service, PKG + "audio.action.SKIP");
        assertEquals(1, service.currentTrackIndex);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(PKG + "extra.TRACK_INDEX", -1));
        assertTrue(service.isPlaying());

        // Sets the position that STOP is expected to save for file(1).
        shadow(service).setCurrentPosition(3000);
        send(service, PKG + "audio.action.STOP");
        assertEquals(AudioService.PlaybackState.Stopped, service.state);
        assertEquals(3000, cache.getInt(file(1)));
        // STOP removes the notification posted at play time.
        assertNull(shadowOf(notifications).getNotification(1));

        String url = "http://127.0.0.1:9/live";
        // The URL arrives as the intent's data with no TRACK_INDEX, and becomes the current item's
        // file.
        Intent urlIntent = new Intent(PKG + "audio.action.URL", Uri.parse(url), app, AudioService.class);
        service.onStartCommand(urlIntent, 0, 2);
        idle();
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(url, service.getCurrentItem().file);

        // A server-died error is expected to broadcast ERROR and stop the service.
        shadow(service).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertNotNull(last("ERROR"));
        assertEquals(AudioService.PlaybackState.Stopped, service.state);
    }

    @Test
    public void audioFocusLossPausesOrDucksAndGainRestores() {
        AudioService service = start(AudioService.class);
        send(service, PKG + "audio.action.PLAY", 3, 0);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        // Takes the listener from the last focus request so focus changes can be fired directly.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying());
        // Ducking keeps playback going at volume 0.1; the later gain restores 1.
        assertEquals(0.1f, shadow(service).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadow(service).getLeftVolume(), 0.001f);

        // A transient loss pauses, and the following gain resumes playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        // After a PAUSE command, a focus gain must not resume playback.
        send(service, PKG + "audio.action.PAUSE");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void soundboardRestartsASoundPlayedAgainAndKeepsNoPosition() {
        SoundboardService service = start(SoundboardService.class);
        // Position stored before the soundboard runs; the soundboard must leave it unchanged.
        int saved = cache.getInt(file(3));
        send(service, PKG + "soundboard.action.PLAY", 3, 0);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The soundboard asks for transient, duckable focus rather than the full GAIN AudioService
        // requests.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                shadowOf(audio).getLastAudioFocusRequest().durationHint);
        MediaPlayer player = service.player.mediaPlayer;
        service.seekTo(1500);
        idle();

        send(service, PKG + "soundboard.action.PLAY", 3, 0);
        // Playing the same sound again reuses the player and restarts it from 0 instead of
        // resuming at 1500.
        assertSame(player, service.player.mediaPlayer);
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());

        service.seekTo(1500);
        send(service, PKG + "soundboard.action.PAUSE");
        send(service, PKG + "soundboard.action.STOP");
        // The seek, pause and stop together leave the cached position as it was.
        assertEquals(saved, cache.getInt(file(3)));
    }
}
