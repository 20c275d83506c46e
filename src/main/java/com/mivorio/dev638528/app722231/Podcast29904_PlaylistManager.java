/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work by intent action, and reports each outcome through broadcasts that carry
 * filename, status or playlist-id extras. Progress is kept as a PlaylistStatus both in the
 * volatile status field and in private SharedPreferences under "STATUS", so the static getStatus
 * helpers can read it from any ContextWrapper without binding to the service. The static
 * loadedPlaylist is set by a successful LOAD or EXPAND and read by EXPAND and SAVE, which report
 * an error when it is still null. A CANCEL intent is handled in onStartCommand on the main thread
 * by flagging the current loader and expander, which the worker checks after loading or expanding.
 */
package com.mivorio.dev638528.app722231;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast29904_PlaylistManager extends IntentService {
    /**
     * Preferences file shared by setStatus, which writes "STATUS", and the static getStatus, which
     * reads it; both must use this same name.
     */
    private static final String PLAYLIST_PREFS_NAME =
        "com.mivorio.dev638528.app722231.Podcast29904.PlaylistManager";
    /**
     * a flag used to cancel playlist manager work: Loading or Expanding.
     */
    private volatile boolean cancelled;
    /**
     * Most recent reader or writer, replaced by every loadPlaylist and savePlaylist call; volatile
     * because onStartCommand and onDestroy read it on the main thread while the worker thread
     * assigns it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last setStatus value; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
     * its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and other classes in the package can read or
     * replace it through the accessors below.
     */
    private static Playlist loadedPlaylist;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; a stored string that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * This constructor is required, and calls the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public Podcast29904_PlaylistManager() {
        super("Podcast29904_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // stop a pending or running load; a running save is left alone
        if (status != PlaylistStatus.SAVING && loader != null && (
                loader.state == Playlist.PlaylistLoader.LoaderState.PENDING ||
                        loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, a pending or running expander is cancelled even while a save is in
        // progress.
        if (expander != null && (
                expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
                        expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns a Playlist only when the loader finishes without error and the file's timestamp is
     * no older than maxAgeMillis, with maxAgeMillis <= 0 turning the age check off; otherwise it
     * returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as status, or LOADING unchanged
     * when the loader itself reported an error.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading, so the time spent loading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.hasError() && loader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                    final long lastUpdated = loader.timestamp;
                    final long diff = now - lastUpdated;
                    // With the default limit of 86,400,000 ms, a file stamped 25 hours ago gives
                    // diff 90,000,000, which is over the limit, so the result is STALE and null; a
                    // timestamp in the future gives a negative diff and is also STALE.
                    if (maxAgeMillis <= 0 || (diff >= 0 && diff <= maxAgeMillis)) {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist to a private app file through a PlaylistLoader that wraps it, then sets
     * SAVED and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null or empty
     * filename, or any IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field so that CANCEL and onDestroy act on this writer and not on
            // an earlier reader; onDestroy leaves it running because the status is already SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.RUNNING;
                    DataOutputStream out = null;
                    try {
                        out = new DataOutputStream(
                            new BufferedOutputStream(
                                openFileOutput(filename, Context.MODE_PRIVATE)));
                        loader.write(out);
                        loader.state = Playlist.PlaylistLoader.LoaderState.FINISHED;
                    } catch (final IOException e) {
                        loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
                        // Rethrown so the outer catch reports ERROR_SAVING after the finally block
                        // has closed the stream.
                        throw e;
                    } finally {
                        // An IOException from flush or close replaces any earlier one and ends up
                        // in the catch below as a save error; the stream is closed either way.
                        if (null != out) {
                            // close/flush the streams
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast to anyone listening
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(
                        "com.mivorio.dev638528.app722231.Podcast29904.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(
                        "com.mivorio.dev638528.app722231.PlaylistManager.extra.FILENAME",
                        filename);
                    this.sendBroadcast(playlistSavedIntent);
                } // if(loader != null)
                // Reached only after a successful write and broadcast, so the failure reporting
                // below is skipped.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        } // if(playlist != null
        // report the failure
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Handles the CANCEL action right away, outside the worker thread: flags the
     * cancellation, stops the loader and the expander, and stops the service.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flag, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (("com.mivorio.dev638528.app722231.Podcast29904."
                + "PlaylistManager.action.CANCEL").equals(action)) {
                // Set before stopSelf so an onHandleIntent still running on the worker thread sees
                // it at its next check; the intent still goes to super and is queued, and the
                // CANCEL branch there does nothing.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flag, startId);
    }

    /**
     * The field is updated first so broadcasts sent right after carry the new name; commit writes
     * synchronously, so getStatus called from elsewhere sees the value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is always present, while FILENAME and PLAYLIST_ID are added only when
     * non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(
            "com.mivorio.dev638528.app722231.Podcast29904.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(
            "com.mivorio.dev638528.app722231.PlaylistManager.extra.STATUS",
            this.status.name());
        if (filename != null) {
            errorIntent.putExtra(
                "com.mivorio.dev638528.app722231.PlaylistManager.extra.FILENAME",
                filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(
                "com.mivorio.dev638528.app722231.PlaylistManager.extra.PLAYLIST_ID",
                playlistId);
        }
        this.sendBroadcast(errorIntent);
    }

    /**
     * Runs on the worker thread, one intent at a time, and dispatches on the action; a null intent
     * or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            String filename = "";
            final String action = intent.getAction();
            if (("com.mivorio.dev638528.app722231.Podcast29904."
                + "PlaylistManager.action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(
                    "com.mivorio.dev638528.app722231.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit defaults to 24 hours, i.e. 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(
                    "com.mivorio.dev638528.app722231.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    /* 24 hrs */
                    (24 * 60 * 60 * 1000L));
                if (filename != null && !"".equals(filename)) {
                    // attempt to load a playlist from a local file
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A loader that reports an error also lands here as CANCELLED_LOADING, because
                    // this check comes before the null-playlist branch.
                    if (cancelled || (loader != null && loader.hasError()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // let anyone interested know the playlist is ready
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(
                                "com.mivorio.dev638528.app722231.Podcast29904.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so receivers can fetch it through
                            // getLoadedPlaylist; the status stays FRESH as loadPlaylist set it.
                            loadedPlaylist = playlist;
                            playlistLoadedIntent.putExtra(
                                "com.mivorio.dev638528.app722231.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // A null playlist without cancellation means STALE, NOT_FOUND or
                        // ERROR_LOADING, and receivers tell these apart through the STATUS extra.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(
                            "com.mivorio.dev638528.app722231.Podcast29904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(
                            "com.mivorio.dev638528.app722231.PlaylistManager.extra.STATUS",
                            this.status.name());
                        playlistNotLoadedIntent.putExtra(
                            "com.mivorio.dev638528.app722231.PlaylistManager.extra.FILENAME",
                            filename);
                        this.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    // A missing or empty FILENAME extra fails the load before any file is opened.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (("com.mivorio.dev638528.app722231.Podcast29904."
                + "PlaylistManager.action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once into a local so that later changes to the static field do not affect
                // this expansion.
                final Playlist playlistToExpand = loadedPlaylist;
                String playlistId = null;
                Playlist playlist = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra(
                        "com.mivorio.dev638528.app722231.PlaylistManager.extra.FILES_RES_ID",
                        0);
                    final int titlesResId = intent.getIntExtra(
                        "com.mivorio.dev638528.app722231.PlaylistManager.extra.TITLES_RES_ID",
                        0);
                    final int descriptionsResId = intent.getIntExtra(
                        "com.mivorio.dev638528.app722231.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);
                    final int typesResId = intent.getIntExtra(
                        "com.mivorio.dev638528.app722231.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0);
                    filename = intent.getStringExtra(
                        "com.mivorio.dev638528.app722231.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with SAVE_AFTER_EXPANDING
                    // true it reaches savePlaylist, which rejects it with ERROR_SAVING.
                    final boolean shouldSavePlaylist = !"".equals(filename) &&
                        intent.getBooleanExtra(
                            "com.mivorio.dev638528.app722231.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            // create a new expander, copying all required fields from the given playlist
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.url);
                            if (expander != null) {
                                // load the string arrays from the provided resources
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(typesResId);
                                // The expander starts from the current playlist's track arrays and
                                // expand is then given the arrays read from resources.
                                expander.titles = playlistToExpand.titles;
                                expander.files = playlistToExpand.files;
                                expander.descriptions = playlistToExpand.descriptions;
                                expander.types = playlistToExpand.types;
                                playlist = expander.expand(
                                    files,
                                    titles,
                                    descriptions,
                                    types).build();
                            }
                        }
                    }
                    // An expander cancellation takes priority over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(
                                "com.mivorio.dev638528.app722231.Podcast29904.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a following SAVE
                            // writes the expanded version.
                            loadedPlaylist = playlist;
                            playlistExpandedIntent.putExtra(
                                "com.mivorio.dev638528.app722231.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                            this.sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (shouldSavePlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (("com.mivorio.dev638528.app722231.Podcast29904."
                + "PlaylistManager.action.SAVE").equals(action)) {
                // Saves whatever loadedPlaylist holds; savePlaylist reports ERROR_SAVING when it
                // is null.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                    loadedPlaylist,
                    intent.getStringExtra(
                        "com.mivorio.dev638528.app722231.PlaylistManager.extra.FILENAME"));
            } else if (("com.mivorio.dev638528.app722231.Podcast29904."
                + "PlaylistManager.action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }
}
