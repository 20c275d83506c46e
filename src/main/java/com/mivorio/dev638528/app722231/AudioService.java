/*
 * Runs one AudioPlayer at a time as a small state machine. onStartCommand dispatches action
 * intents to play, pause, skip, stop, rewind or a URL stream. playItem releases the old player,
 * picks a source and prepares the new one; AudioPlayer then calls onPrepared, and MediaPlayer's
 * completion and error callbacks end playback. Every state change goes through setState, which
 * mirrors it into the playlist, and is followed by a STATE_CHANGED broadcast. Positions and
 * statuses are written to the bound AudioCacheService; until that connection arrives, cacheService
 * is null and those writes are skipped.
 */
package com.mivorio.dev638528.app722231;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the items of the playlist that its clients set through the binder, driven by the intents
 * of its actions: an embedded item from the app's assets, a local file from its path, a
 * downloaded episode from the cache service's file, anything else as a stream. It tells its
 * listeners through broadcasts, shows a notification while it has an item, keeps each episode's
 * position in the cache service and follows the audio focus.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioFocusCallback {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** Focused while the service holds the audio focus; else whether it may play on quietly. */
    public enum AudioMode { Focused, NoFocusNoDuck, NoFocusCanDuck }

    public static final String ACTION_START = "com.mivorio.dev638528.app722231.audio.action.START";
    public static final String ACTION_PLAY = "com.mivorio.dev638528.app722231.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev638528.app722231.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev638528.app722231.audio.action.STOP";
    public static final String ACTION_SKIP = "com.mivorio.dev638528.app722231.audio.action.SKIP";
    public static final String ACTION_REWIND = "com.mivorio.dev638528.app722231.audio.action.REWIND";
    public static final String ACTION_URL = "com.mivorio.dev638528.app722231.audio.action.URL";
    public static final String ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev638528.app722231.audio.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = "com.mivorio.dev638528.app722231.audio.action.PLAY_IF_PAUSED";

    public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev638528.app722231.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev638528.app722231.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev638528.app722231.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev638528.app722231.broadcast.ERROR";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev638528.app722231.broadcast.NOW_PLAYING_TEXT_CHANGED";

    public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev638528.app722231.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev638528.app722231.extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_TO = "com.mivorio.dev638528.app722231.extra.SEEK_TO";
    public static final String EXTRA_STATE = "com.mivorio.dev638528.app722231.extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev638528.app722231.extra.CURRENT_ITEM";
    public static final String EXTRA_FILE = "com.mivorio.dev638528.app722231.extra.FILE";
    public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev638528.app722231.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev638528.app722231.extra.ERROR_MESSAGE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev638528.app722231.extra.NOW_PLAYING_TEXT";

    /** The volume while another app plays over this one. */
    private static final float DUCK_VOLUME = 0.1f;
    private static final String NOTIFICATION_CHANNEL = "com.mivorio.dev638528.app722231.playback";

    /**
     * Starts as Stopped; write it only through setState so the playlist's copy stays equal.
     */
    PlaybackState state = PlaybackState.Stopped;
    /**
     * Null whenever nothing is loaded. playItem sets currentItem before creating the player, so
     * any code that finds player non-null can use currentItem.
     */
    AudioPlayer player;
    /**
     * Starts without focus; tryToGetAudioFocus moves it to Focused.
     */
    AudioMode audioMode = AudioMode.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;
    int playerType;
    /**
     * -1 before the first track and while a URL stream plays.
     */
    int currentTrackIndex = -1;

    private Playlist playlist;
    private boolean playlistActive;
    /** The item the player holds: a playlist item, or the stream of a URL intent. */
    private AudioItem currentItem;
    private boolean streaming;
    /** A pause that a regained audio focus undoes; a pause asked for stays. */
    private boolean pausedForFocus;
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other kind of binder leaves cacheService null, which turns every position and
            // status save into a no-op.
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Position and status saves stop until the connection comes back.
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The focus helper reports back through onFocusLost and onFocusGained.
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        // The cache service knows which episodes are downloaded, where, and where each one stopped.
        bindService(new Intent(AudioCacheService.INTENT_ACTION_START, null, getApplicationContext(),
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The player is released without saving a position or status, before the cache connection
        // is dropped.
        releasePlayer();
        getNotificationManager().cancel(getNotificationId());
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh ServiceBinder that holds this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and an unknown action does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                // START only records the player type; it does not load or play anything.
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            } else if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                handleUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // NOT_STICKY: if the system kills the service, it is not recreated until a new intent
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * The notification buttons get their actions from these getters, so an override changes which
     * intents they send.
     */
    public String getPlayAction() { return ACTION_PLAY; }
    public String getPauseAction() { return ACTION_PAUSE; }
    public String getStopAction() { return ACTION_STOP; }
    public String getSkipAction() { return ACTION_SKIP; }
    public String getRewindAction() { return ACTION_REWIND; }

    /** 0 for the podcast player; subclasses name their own kind. */
    int getAudioServiceType() { return 0; }

    /**
     * The same id both posts and cancels the notification, so each service has at most one.
     */
    int getNotificationId() { return 1; }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** An active playlist goes on to its next item when one ends. */
    public void setPlaylistActive(boolean active) {
        playlistActive = active;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** The item being played, or an empty item (no file) when there is none. */
    public AudioItem getCurrentItem() {
        // Returns a fresh empty item on each call; its empty file makes the cache saves skip it.
        return currentItem != null ? currentItem : new AudioItem("", "", "", "", "", "", 0, "");
    }

    String getCurrentTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** The current item comes from the network. */
    public boolean isStreaming() {
        // Both this and isPlayingLocal are false once Stopped, whatever streaming holds.
        return state != PlaybackState.Stopped && streaming;
    }

    /** The current item comes from a file on the device: local, downloaded or embedded. */
    public boolean isPlayingLocal() {
        return state != PlaybackState.Stopped && !streaming;
    }

    public boolean hasDuration() {
        return player != null && player.getDuration() > 0;
    }

    /** In milliseconds, 0 when not known (nothing prepared, or a live stream). */
    public int getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    /** In milliseconds. */
    public int getPosition() {
        return player != null ? player.getPosition() : 0;
    }

    public void seekTo(int position) {
        // Works only on seekable items: on a live stream nothing happens, not even a broadcast.
        if (player != null && player.supports(AudioPlayer.PlayerCommand.SEEK_TO)) {
            player.seekTo(position);
            // currentItem is always set when player is, so its file is available to save the new
            // position under.
            savePlaybackPosition(currentItem.file, position);
            notifyPositionChanged(position);
        }
    }

    void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            // Keeps the playlist's own copy of the state in step for code that reads it from the
            // playlist.
            playlist.playbackState = state;
        }
    }

    /**
     * Plays the TRACK_INDEX item of the playlist from SEEK_TO. The item the player holds already
     * is not loaded again: a paused one resumes (at SEEK_TO when given), a playing one plays on.
     */
    void play(Intent intent) {
        // Without TRACK_INDEX the current track is meant, so a bare PLAY resumes it.
        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
        // -1 means no seek was requested.
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // Focus is requested before anything else, even when no item ends up playing; a refused
        // request does not block playback.
        tryToGetAudioFocus();
        // If the same track is loaded, a Playing or Preparing item is left alone and SEEK_TO is
        // ignored; only a Paused one resumes. Example: paused on track 2, PLAY with TRACK_INDEX 2
        // and SEEK_TO 30000 seeks to 30 s and then resumes.
        if (player != null && trackIndex == currentTrackIndex && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused) {
                if (seekTo >= 0 && player.supports(AudioPlayer.PlayerCommand.SEEK_TO)) {
                    player.seekTo(seekTo);
                }
                resume();
            }
        } else if (playlist != null && playlist.hasIndex(trackIndex)) {
            // Otherwise the item is loaded afresh, from 0 when no SEEK_TO was given; with no
            // playlist or an unknown index, nothing is loaded.
            playItem(trackIndex, playlist.getItem(trackIndex), Math.max(seekTo, 0));
        }
    }

    private void playItem(int trackIndex, AudioItem item, int seekTo) {
        // Preparing is excluded because the position reads 0 until prepared and would overwrite
        // the stored one.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            savePlaybackPosition(currentItem.file, player.getPosition());
        }
        if (state == PlaybackState.Playing) {
            // left for another item: it stops (a paused one keeps its PAUSED)
            savePlaybackStatus(CacheItem.CacheStatus.STOPPED);
        }
        // Both saves above use currentItem, so they must run before it is replaced below.
        releasePlayer();
        // a URL's stream (index -1) is no track of the playlist
        boolean trackChanged = trackIndex != currentTrackIndex && trackIndex != -1;
        currentTrackIndex = trackIndex;
        currentItem = item;
        if (playlist != null && trackIndex != -1) {
            // A URL stream leaves the playlist's current index unchanged.
            playlist.setCurrentIndex(trackIndex);
        }
        if (trackChanged) {
            Intent broadcast = newBroadcast(BROADCAST_TRACK_CHANGED);
            broadcast.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            sendBroadcast(broadcast);
        }
        player = new AudioPlayer(this, this);
        // Reset for every item so a previous stream's flag does not carry over; only the last
        // branch sets it.
        streaming = false;
        try {
            // Branch order matters: the type decides first, and a downloadable episode uses its
            // cached file only when the cache service is bound and reports it downloaded.
            // Everything else, including unknown types and remote files not yet downloaded,
            // streams from item.file.
            if (item.isEmbedded()) {
                player.setDataSource(getAssets().openFd(item.file));
            } else if (item.isLocal()) {
                player.setDataSource(item.file);
            } else if (item.isDownloadable() && cacheService != null && cacheService.isDownloaded(item.file)) {
                // downloaded: play the cached file
                player.setDataSource(cacheService.getPath(item.file));
            } else {
                streaming = true;
                player.setDataSource(item.file);
            }
        } catch (IOException e) {
            // fail leaves the service Stopped with no player, records ERROR for the new item, and
            // broadcasts the error.
            fail(e.getMessage());
            return;
        }
        // Preparing is announced before prepare, so listeners see it before onPrepared reports
        // Playing.
        setState(PlaybackState.Preparing);
        notifyStateChanged();
        player.prepare(seekTo);
    }

    /** The player has started the item (AudioPlayer starts it once prepared). */
    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(PlaybackState.Playing);
        // Ducking from an earlier focus loss is applied here, because a new player starts at full
        // volume.
        if (audioMode == AudioMode.NoFocusCanDuck) {
            player.setVolume(DUCK_VOLUME);
        }
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        notifyStateChanged();
        onPlaybackStart();
    }

    private void resume() {
        // Any resume, whether requested or driven by focus, ends the focus pause.
        pausedForFocus = false;
        player.start();
        setState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        notifyStateChanged();
        onPlaybackStart();
    }

    /**
     * Pauses a playing item. stayPaused: asked for by the user (or an ad), so a regained audio
     * focus does not resume it.
     */
    void pause(boolean stayPaused) {
        // Does nothing unless Playing; a Preparing item is not paused.
        if (state == PlaybackState.Playing) {
            player.pause();
            // Example: a focus loss calls pause(false), so pausedForFocus becomes true and
            // onFocusGained resumes; ACTION_PAUSE calls pause(true), so playback stays paused.
            pausedForFocus = !stayPaused;
            setState(PlaybackState.Paused);
            // The position is saved after pausing, so it is the point playback will resume from.
            savePlaybackPosition(currentItem.file, player.getPosition());
            updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            notifyStateChanged();
            onPlaybackPause();
        }
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            // stayPaused is true, so regaining focus does not undo this pause.
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) {
            // play resumes the current track, or loads another one when TRACK_INDEX names a
            // different track.
            play(intent);
        }
    }

    void stop() {
        if (state != PlaybackState.Stopped) {
            // Skips the save while Preparing, when the position still reads 0.
            if (state != PlaybackState.Preparing) {
                savePlaybackPosition(currentItem.file, player.getPosition());
            }
            endPlayback();
            notifyStateChanged();
            // onPlaybackStop also stops the service.
            onPlaybackStop();
        }
    }

    /** Goes on to the next item of the playlist, from its start; after the last one, stops. */
    void skip() {
        // Example: after a URL stream, currentTrackIndex is -1, so skip loads playlist index 0.
        if (playlist != null && playlist.hasIndex(currentTrackIndex + 1)) {
            playItem(currentTrackIndex + 1, playlist.getItem(currentTrackIndex + 1), 0);
        } else {
            stop();
        }
    }

    /** Back to the start of the current item. */
    void rewind() {
        // Does nothing on an item that cannot seek.
        seekTo(0);
    }

    /** Plays the intent's URL (its data) as a stream, outside the playlist. */
    void handleUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null && url.length() > 0) {
            tryToGetAudioFocus();
            // Index -1 keeps the stream out of the playlist; the URL also serves as its title,
            // shown in the notification and the now-playing text.
            playItem(-1, new AudioItem(url, "", "", url, "", "", 0, AudioItem.TYPE_STREAM), 0);
        }
    }

    void tryToGetAudioFocus() {
        // No new request is made while already Focused; a refused request leaves the mode
        // unchanged.
        if (audioMode != AudioMode.Focused && audioFocusHelper != null
                && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            audioMode = AudioMode.Focused;
        }
    }

    /** Focus lost: play on quietly when allowed, else pause until it comes back. */
    @Override
    public void onFocusLost(boolean canDuck) {
        audioMode = canDuck ? AudioMode.NoFocusCanDuck : AudioMode.NoFocusNoDuck;
        // With no player, the ducked mode is only recorded, and onPrepared applies it later.
        if (canDuck) {
            if (player != null) {
                player.setVolume(DUCK_VOLUME);
            }
        } else {
            // pause(false) marks this as a focus pause; it does nothing unless Playing.
            pause(false);
        }
    }

    @Override
    public void onFocusGained() {
        audioMode = AudioMode.Focused;
        if (player != null) {
            // Full volume is restored even while paused, which undoes any duck.
            player.setVolume(1.0f);
            // Only a pause caused by losing focus is resumed.
            if (state == PlaybackState.Paused && pausedForFocus) {
                resume();
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Clears the position so the next play of this episode starts at 0.
        clearPlaybackPosition(currentItem.file);
        endPlayback();
        notifyStateChanged();
        // May start the next item through skip, after the state has already gone to Stopped.
        onPlaybackComplete();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        // endPlayback leaves currentItem set, so the ERROR status and the broadcast below still
        // name the failed item; the service is not stopped.
        endPlayback();
        savePlaybackStatus(CacheItem.CacheStatus.ERROR);
        Intent broadcast = newBroadcast(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_FILE, currentItem.file);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(broadcast);
        notifyStateChanged();
    }

    /** Nothing plays any more: the player is let go, the state is Stopped and the notification gone. */
    private void endPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // currentItem is kept, so later broadcasts still carry the last item.
        getNotificationManager().cancel(getNotificationId());
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Tells what is playing now, and keeps whether it streams or plays a file. */
    protected void onPlaybackStart() {
        // Called after both a fresh start and a resume.
        savePlaybackStatus(streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
        Intent broadcast = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, getCurrentTitle());
        sendBroadcast(broadcast);
    }

    /** Tells where the item was paused. */
    protected void onPlaybackPause() {
        savePlaybackStatus(CacheItem.CacheStatus.PAUSED);
        notifyPositionChanged(getPosition());
    }

    /** Lets the service end once nothing plays (it lives on while clients are bound). */
    protected void onPlaybackStop() {
        savePlaybackStatus(CacheItem.CacheStatus.STOPPED);
        // A bound service stays alive until its clients unbind.
        stopSelf();
    }

    /** An active playlist goes on to its next item. */
    protected void onPlaybackComplete() {
        savePlaybackStatus(CacheItem.CacheStatus.STOPPED);
        // STOPPED is written first; skip then records the next item's status, or stops.
        if (playlistActive) {
            skip();
        }
    }

    /** Keeps the episode's position (milliseconds) in the cache, where the Episode screen reads it. */
    protected void savePlaybackPosition(String url, long offset) {
        if (cacheService != null && url != null && url.length() > 0) {
            cacheService.putInt(url, (int) offset);
        }
    }

    protected void clearPlaybackPosition(String url) {
        savePlaybackPosition(url, 0);
    }

    /** Keeps the current item's status in the cache, where the Episode screen and its menus read it. */
    protected void savePlaybackStatus(CacheItem.CacheStatus status) {
        if (cacheService != null && currentItem.file != null && currentItem.file.length() > 0) {
            cacheService.putItem(currentItem.file, status);
        }
    }

    void notifyStateChanged() {
        Intent broadcast = newBroadcast(BROADCAST_STATE_CHANGED);
        // The state is sent as its enum name string.
        broadcast.putExtra(EXTRA_STATE, state.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // Always an item; the empty one when nothing has been loaded.
        broadcast.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        sendBroadcast(broadcast);
    }

    private void notifyPositionChanged(int position) {
        Intent broadcast = newBroadcast(BROADCAST_POSITION_CHANGED);
        broadcast.putExtra(EXTRA_FILE, currentItem.file);
        broadcast.putExtra(EXTRA_SEEK_POSITION, position);
        sendBroadcast(broadcast);
    }

    private static Intent newBroadcast(String action) {
        Intent broadcast = new Intent(action);
        // Every category of an intent must be listed in a receiver's filter, so receivers of these
        // broadcasts must declare CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }

    /** Shows (or updates) the notification of what plays, with its controls. */
    void updateNotification(String text) {
        NotificationManager manager = getNotificationManager();
        // The service type is appended to the id, so each kind of player service gets its own
        // channel.
        String channel = NOTIFICATION_CHANNEL + getAudioServiceType();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does nothing, so this can safely run on every
            // update.
            manager.createNotificationChannel(new NotificationChannel(channel,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, channel);
        } else {
            builder = new Notification.Builder(this);
        }
        // Only a playing notification is ongoing, so a paused one can be swiped away; the second
        // button switches between pause and play.
        boolean playing = state == PlaybackState.Playing;
        builder.setSmallIcon(R.drawable.audio_notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(playing)
                .addAction(0, getString(R.string.audio_notification_rewind), serviceIntent(getRewindAction()))
                .addAction(0, getString(playing ? R.string.audio_notification_pause : R.string.audio_notification_play),
                        serviceIntent(playing ? getPauseAction() : getPlayAction()))
                .addAction(0, getString(R.string.audio_notification_skip), serviceIntent(getSkipAction()))
                .addAction(0, getString(R.string.audio_notification_stop), serviceIntent(getStopAction()));
        manager.notify(getNotificationId(), builder.build());
    }

    private PendingIntent serviceIntent(String action) {
        // FLAG_IMMUTABLE exists from API 23; these intents are never filled in later.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        // The request code comes from the action, so each button keeps its own PendingIntent;
        // getClass() routes the intent to this service's own class, including a subclass.
        return PendingIntent.getService(this, action.hashCode(),
                new Intent(action, null, this, getClass()), flags);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
