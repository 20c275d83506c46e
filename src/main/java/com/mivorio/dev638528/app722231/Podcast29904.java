/*
 * Lists the podcast's episodes below a header row, and opens or describes them. On create it
 * listens for the playlist manager's broadcasts, then either shows a playlist the manager already
 * holds or asks it to LOAD the saved file. A NOT_LOADED answer starts an EXPAND from the resource
 * arrays, and the LOADED or EXPANDED answer shows the result. A long press runs one of three
 * readers that fill the same trackInfo fields, raise showingTrackInfo and rebuild dialog 2, while
 * a delayed TrackInfoFailure waits until stopTrackInfoTimeout removes it. onDestroy undoes the
 * receiver, the cache service binding and any pending timeout.
 */
package com.mivorio.dev638528.app722231;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The podcast's episode list and the app's start. The playlist comes through
 * Podcast29904_PlaylistManager: the saved file when it is fresh, else a new playlist expanded from
 * the resource arrays and saved. A tap opens the episode; a long press shows its track info:
 * dialog 3 while it loads, then dialog 2.
 */
public class Podcast29904 extends MivorioActivity {
    /**
     * Prefix of the action and broadcast names exchanged with Podcast29904_PlaylistManager; the
     * filter in onCreate and PlaylistReceiver compare full names built from it.
     */
    private static final String MANAGER = "com.mivorio.dev638528.app722231.Podcast29904.PlaylistManager.";
    /**
     * Prefix of the extras' keys sent with LOAD and EXPAND.
     */
    private static final String EXTRA = "com.mivorio.dev638528.app722231.PlaylistManager.extra.";
    /**
     * Both LOAD and EXPAND name this file, so a saved expansion is the file a later LOAD reads.
     */
    private static final String PLAYLIST_FILENAME = "Podcast29904_playlist.dat";
    /**
     * Requested from AudioCacheService each time cacheConnection connects.
     */
    private static final String CACHE_FILENAME = "Podcast29904_cache.dat";
    /** How long dialog 3 waits for the track info before TrackInfoFailure gives up with a toast. */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 15000;

    /** The last status page of a live stream that could not be read. */
    String lastBadHtml;
    /**
     * The trackInfo fields are filled by one of the three readers and blanked where null, then
     * read by onCreateDialog(2) and getTrackInfoText.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    /**
     * The live stream's now-playing text; always empty for file items.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** On while the track info is asked for dialog 2; the dialog is only built with it on. */
    boolean showingTrackInfo;

    /**
     * Created with the activity on the main thread, so the posted timeout and PlainInfoTask run
     * there.
     */
    private final Handler handler = new Handler();
    /**
     * One shared instance, so the removeCallbacks calls in stopTrackInfoTimeout and onDestroy find
     * the same Runnable that showTrackInfo posted.
     */
    private final Runnable trackInfoFailure = new TrackInfoFailure(this);
    private final EpisodeAdapter adapter = new EpisodeAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    /**
     * Null until showPlaylist copies the manager's playlist; until then EpisodeAdapter shows only
     * the header.
     */
    private Playlist playlist;

    /** Loads the podcast's cache as the app starts, so that an episode opened from here finds it. */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            ((AudioCacheService) ((ServiceBinder) binder).serviceReference.get()).request(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast29904_activity_title);

        final RecyclerView list = findViewById(R.id.episode_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
        list.setAdapter(adapter);

        // Registered before the LOAD below is sent, so the answer cannot arrive before the
        // receiver is in place.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        // A broadcast matches only if the filter holds every category it carries, so this also
        // lets through broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(playlistReceiver, filter);
        // BIND_AUTO_CREATE starts the cache service if needed; cacheConnection then requests the
        // cache file, and onDestroy unbinds.
        bindService(new Intent(AudioCacheService.INTENT_ACTION_START, null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);

        // A playlist the manager already holds is shown at once with no new LOAD, for example when
        // this activity is created again while the process lives.
        if (Podcast29904_PlaylistManager.getLoadedPlaylist() != null) {
            showPlaylist();
        } else {
            // Otherwise the manager loads the saved file, and its answer comes as one of the
            // broadcasts registered above.
            final Intent load = new Intent(MANAGER + "action.LOAD", null, this, Podcast29904_PlaylistManager.class);
            load.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
            startService(load);
        }
    }

    @Override
    protected void onDestroy() {
        // Each step undoes one made in onCreate. Removing the pending TrackInfoFailure keeps its
        // toast from running with a destroyed activity as context.
        unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        handler.removeCallbacks(trackInfoFailure);
        super.onDestroy();
    }

    private void showPlaylist() {
        // Read again on every broadcast, because EXPAND fills the playlist that expandPlaylist
        // handed to the manager.
        playlist = Podcast29904_PlaylistManager.getLoadedPlaylist();
        // Redraws every row; getItemCount now counts the episodes after the header.
        adapter.notifyDataSetChanged();
    }

    /**
     * No fresh saved playlist: EXPAND adds the resource arrays' episodes to the manager's playlist,
     * so it starts from a new, empty one, and saves the result.
     */
    private void expandPlaylist() {
        // Set before EXPAND is sent, because EXPAND adds to whatever playlist the manager holds at
        // that moment.
        Podcast29904_PlaylistManager.setLoadedPlaylist(new Playlist(new Playlist.PlaylistLoader(), this));
        final Intent expand = new Intent(MANAGER + "action.EXPAND", null, this, Podcast29904_PlaylistManager.class);
        // The arrays are passed by resource id, not by content.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.types);
        expand.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
        // Saving right after expanding lets the next start LOAD the file instead of expanding
        // again.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    /** Offers the other top-level screen, the website. */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The item carries its own intent, so choosing it starts Website449205 without any
        // onOptionsItemSelected code.
        menu.add(R.string.Website449205_activity_title).setIntent(new Intent(this, Website449205.class));
        return super.onCreateOptionsMenu(menu);
    }

    private void openEpisode(final int index) {
        final Intent intent = new Intent(this, Podcast29904_Episode.class);
        // Index into the playlist (adapter position minus the header row), read by
        // Podcast29904_Episode as TRACK_INDEX.
        intent.putExtra("TRACK_INDEX", index);
        startActivity(intent);
    }

    /**
     * Shows dialog 3 and reads the item's track info: the tags of an embedded file (TagInfoConsumer),
     * the now-playing text of a live stream (StreamInfoListener), else only the title and description
     * (PlainInfoTask).
     */
    private void showTrackInfo(final int index) {
        // A null item returns before dialog 3 or the timeout start, so nothing has to be undone.
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Dialog 3 and the timeout start together. Every reader's success path removes both, and
        // if the timeout runs first TrackInfoFailure removes the dialog.
        showDialog(3);
        handler.postDelayed(trackInfoFailure, TRACK_INFO_TIMEOUT_MILLIS);
        // Live-stream items are asked for their status by TrackInfoLoader, and the result returns
        // through StreamInfoListener.
        if (item.isRemoteOnly()) {
            new TrackInfoLoader(new StreamInfoListener(this, item)).execute(item.file);
            return;
        }
        if (item.isEmbedded()) {
            try {
                // Embedded items are asset files, and the descriptor lets MetadataLoader read
                // their tags.
                final AssetFileDescriptor asset = getAssets().openFd(item.file);
                new MetadataLoader(new TagInfoConsumer(this, item)).execute(asset);
                return;
            } catch (final IOException e) {
                // an asset that cannot be opened has no tags to read
            }
        }
        // Used for plain items and for assets that fail to open; it is posted, so it runs on the
        // handler's thread after this method returns.
        handler.post(new PlainInfoTask(this, item));
    }

    /** StreamInfoListener's result: the live stream's now-playing text, in the fields the others fill. */
    static void showStreamInfo(final Podcast29904 podcast, final AudioItem item, final TrackInfo trackInfo) {
        // Same order as the other readers: close dialog 3, stop the timeout, fill the fields,
        // raise the flag, drop the old dialog 2, then show it again.
        podcast.removeDialog(3);
        stopTrackInfoTimeout(podcast);
        podcast.trackInfoTitle = item.title;
        // A stream has no tags, so artist, album and year are empty and only the now-playing line
        // appears.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = trackInfo.nowPlaying;
        podcast.trackInfoDescription = item.description;
        blankMissingInfo(podcast);
        podcast.showingTrackInfo = true;
        dropTrackInfoDialog(podcast);
        podcast.showDialog(2);
    }

    /** Blanks the fields that have no value (a tag the file does not hold), for dialog 2. */
    static void blankMissingInfo(final Podcast29904 podcast) {
        // Needed because appendLine calls length() on each value, which fails on null, and because
        // a null description would be appended as the text "null".
        podcast.trackInfoTitle = blankIfNull(podcast.trackInfoTitle);
        podcast.trackInfoArtist = blankIfNull(podcast.trackInfoArtist);
        podcast.trackInfoAlbum = blankIfNull(podcast.trackInfoAlbum);
        podcast.trackInfoYear = blankIfNull(podcast.trackInfoYear);
        podcast.trackInfoShoutcast = blankIfNull(podcast.trackInfoShoutcast);
        podcast.trackInfoDescription = blankIfNull(podcast.trackInfoDescription);
    }

    /** The track info has come: stops the timeout that would run TrackInfoFailure. */
    static void stopTrackInfoTimeout(final Podcast29904 podcast) {
        podcast.handler.removeCallbacks(podcast.trackInfoFailure);
    }

    /** Drops dialog 2 as built for an earlier item, so that showDialog(2) builds it anew. */
    static void dropTrackInfoDialog(final Podcast29904 podcast) {
        podcast.removeDialog(2);
    }

    private static String blankIfNull(final String value) {
        return value != null ? value : "";
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Id 3 is an indeterminate spinner shown while a reader works.
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        // Dialog 2 is built only with showingTrackInfo on, otherwise the superclass decides; both
        // OK and cancel clear the flag again.
        if (id == 2 && showingTrackInfo) {
            return new AlertDialog.Builder(this)
                    .setTitle(trackInfoTitle)
                    .setMessage(getTrackInfoText())
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> showingTrackInfo = false)
                    .setOnCancelListener(dialog -> showingTrackInfo = false)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Example: with only artist A and description D set, the text is A's label line, a blank line,
     * then D; with every field empty, trim leaves an empty message.
     */
    private String getTrackInfoText() {
        final StringBuilder text = new StringBuilder();
        appendLine(text, R.string.track_info_artist, trackInfoArtist);
        appendLine(text, R.string.track_info_album, trackInfoAlbum);
        appendLine(text, R.string.track_info_year, trackInfoYear);
        appendLine(text, R.string.track_info_now_playing, trackInfoShoutcast);
        return text.append('\n').append(trackInfoDescription).toString().trim();
    }

    private void appendLine(final StringBuilder text, final int format, final String value) {
        // Skips empty values, so a missing tag leaves no label line.
        if (value.length() > 0) {
            text.append(getString(format, value)).append('\n');
        }
    }

    @Override
    protected void setContentView() {
        // Holds the episode_list that onCreate looks up.
        setContentView(R.layout.podcast_list_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // the home screen: nothing above it
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array ThemeHelper reads by index.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast29904_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /** Shows the playlist the manager has loaded or expanded, or expands one when none is fresh. */
    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // NOT_LOADED starts an EXPAND, whose EXPANDED broadcast comes back here and goes to
            // the else branch; LOADED goes there too.
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist();
            }
        }
    }

    /** A header (position 0, which SelectiveDividerItemDecoration leaves without a divider), then the episodes. */
    private final class EpisodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            // Example: 12 episodes give 13 rows; with no playlist yet, only the header shows.
            return playlist != null ? playlist.size() + 1 : 1;
        }

        @Override
        public int getItemViewType(final int position) {
            // Type 0 is the header and type 1 is every episode row; onCreateViewHolder inflates by
            // these same values.
            return position == 0 ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 0) {
                return new HeaderHolder(inflater.inflate(R.layout.podcast_list_header, parent, false));
            }
            return new EpisodeHolder(inflater.inflate(R.layout.podcast_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof EpisodeHolder) {
                // Row position 1 is playlist item 0.
                final AudioItem item = playlist.getItem(position - 1);
                ((EpisodeHolder) holder).title.setText(item.title);
                ((EpisodeHolder) holder).description.setText(item.description);
            }
        }
    }

    private static final class HeaderHolder extends RecyclerView.ViewHolder {
        HeaderHolder(final View view) {
            super(view);
        }
    }

    private final class EpisodeHolder extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.DividerAware {
        final TextView title;
        final TextView description;

        EpisodeHolder(final View view) {
            super(view);
            title = view.findViewById(R.id.episode_title);
            description = view.findViewById(R.id.episode_description);
            // getAdapterPosition is read when the click happens, so the index follows the row's
            // current place.
            view.setOnClickListener(v -> openEpisode(getAdapterPosition() - 1));
            view.setOnLongClickListener(v -> {
                // Returning true consumes the long press, so no click follows it.
                showTrackInfo(getAdapterPosition() - 1);
                return true;
            });
        }

        @Override
        public boolean isDividerVisible() {
            // Every episode row gets a divider; HeaderHolder does not implement DividerAware.
            return true;
        }
    }

    private static final class StreamInfoListener implements TrackInfoLoader.Listener {
        final Podcast29904 podcast;
        final AudioItem item;

        StreamInfoListener(final Podcast29904 podcast, final AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onTrackLoaded(final TrackInfo trackInfo) {
            showStreamInfo(this.podcast, item, trackInfo);
        }

        @Override
        public final void onError(final String message, final int errorCode) {
            // Only codes -3 and -1 keep the message in lastBadHtml. Other errors are ignored.
            switch (errorCode) {
                case -3:
                case -1:
                    this.podcast.lastBadHtml = message;
                    break;
                default:
            }
        }
    }

    private static final class TagInfoConsumer implements MetadataConsumer {
        final Podcast29904 podcast;
        final AudioItem item;

        TagInfoConsumer(final Podcast29904 podcast, final AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onInfoLoaded(final Metadata metadata) {
            // Same steps as showStreamInfo, except that artist, album and year come from the
            // file's tags.
            this.podcast.removeDialog(3);
            stopTrackInfoTimeout(this.podcast);
            this.podcast.trackInfoTitle = this.item.title;
            // Without metadata the fields are blanked, so the dialog shows no values from a previous
            // item.
            if (metadata != null) {
                this.podcast.trackInfoArtist = metadata.artist;
                this.podcast.trackInfoAlbum = metadata.album;
                this.podcast.trackInfoYear = metadata.year;
            }
            else {
                this.podcast.trackInfoArtist = "";
                this.podcast.trackInfoAlbum = "";
                this.podcast.trackInfoYear = "";
            }
            // Always blank here, whether or not metadata was loaded.
            this.podcast.trackInfoShoutcast = "";
            this.podcast.trackInfoDescription = this.item.description;
            // Tags missing from the metadata may be null, so they are blanked before dialog 2
            // reads them.
            blankMissingInfo(this.podcast);
            // Set before showDialog so the dialog is built with the flag on.
            this.podcast.showingTrackInfo = true;
            dropTrackInfoDialog(this.podcast);
            this.podcast.showDialog(2);
        }
    }

    private static final class PlainInfoTask implements Runnable {
        final Podcast29904 podcast;
        final AudioItem item;

        PlainInfoTask(final Podcast29904 podcast, final AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same fields as the metadata path, but everything except title and description is
            // blanked.
            this.podcast.removeDialog(3);
            stopTrackInfoTimeout(this.podcast);
            // Here dropTrackInfoDialog runs before the fields are filled, unlike the metadata path.
            dropTrackInfoDialog(this.podcast);
            this.podcast.trackInfoTitle = this.item.title;
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
            this.podcast.trackInfoShoutcast = "";
            this.podcast.trackInfoDescription = this.item.description;
            blankMissingInfo(this.podcast);
            this.podcast.showingTrackInfo = true;
            this.podcast.showDialog(2);
        }
    }

    private static final class TrackInfoFailure implements Runnable {
        final Podcast29904 podcast;

        TrackInfoFailure(final Podcast29904 podcast) {
            this.podcast = podcast;
        }

        @Override
        public final void run() {
            // Dismisses dialog 3 before the toast, so it does not stay open after the failure.
            this.podcast.removeDialog(3);
            // The toast uses the activity as context; onDestroy removes this callback, so it never
            // runs after the activity is gone.
            Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
