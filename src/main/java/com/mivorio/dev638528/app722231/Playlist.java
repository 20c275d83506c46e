/*
 * Pairs a podcast's episode arrays with per-item dates, artists, albums and durations looked up by
 * file name in resource arrays, and tracks the index and state AudioService plays. PlaylistLoader
 * saves and restores the four episode arrays in a private file and feeds the public constructor.
 * PlaylistExpander merges new episodes, skipping files it holds, and builds without a Context,
 * relying on the Resources kept statically from the last Context-built playlist. titles, files,
 * descriptions and types are read by one index, so they must stay the same length.
 */
package com.mivorio.dev638528.app722231;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The podcast's episodes as parallel arrays (files, titles, descriptions, types), the item that is
 * playing now and the player's state for it. The date, artist, album and duration of an item come
 * from the string-arrays dates, artists, albums and the integer-array durations, which run parallel
 * to the files array of the app's resources; an item whose file is not there has none.
 */
public class Playlist {
    /** The activity that plays this playlist, and the part of a class name that marks its screens. */
    private static final String PLAYER_CLASS_NAME = "com.mivorio.dev638528.app722231.Podcast29904_Episode";
    private static final String PLAYER_CLASS_NAME_FRAGMENT = "Podcast29904";

    /**
     * The app's resources, kept from the last playlist made with a Context, so that a playlist an
     * expander builds (which has none) finds the per-item arrays too.
     */
    private static Resources resources;

    /**
     * id and url together identify the podcast for isSamePlaylist.
     */
    public final String id;
    public final String url;
    /**
     * The arrays are stored as given, not copied, so a caller or loader that keeps them shares
     * them.
     */
    public final String[] titles;
    public final String[] files;
    public final String[] descriptions;
    public final String[] types;
    public final String className = PLAYER_CLASS_NAME;
    public final String classNameFragment = PLAYER_CLASS_NAME_FRAGMENT;
    /** Set by AudioService while it plays this playlist. */
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The index AudioService plays (or last played), -1 when none. */
    private volatile int currentIndex = -1;
    /**
     * Filled in the constructor from the resource arrays; an item without a match keeps null
     * strings and duration 0.
     */
    private final String[] dates;
    private final String[] artists;
    private final String[] albums;
    private final int[] durations;

    public Playlist(final PlaylistLoader loader, final Context context) {
        this(loader.id, loader.url, loader.titles, loader.files, loader.descriptions, loader.types,
            context != null ? context.getResources() : null);
    }

    private Playlist(final String id, final String url, final String[] titles, final String[] files,
                     final String[] descriptions, final String[] types, final Resources res) {
        // Only a non-null Resources replaces the static one, so an expander's build reuses the
        // last known value.
        if (res != null) {
            resources = res;
        }
        this.id = id;
        this.url = url;
        this.titles = titles;
        this.files = files;
        this.descriptions = descriptions;
        this.types = types;
        // Sized to files, so titles, descriptions and types must be at least as long for getItem
        // to stay in bounds.
        dates = new String[files.length];
        artists = new String[files.length];
        albums = new String[files.length];
        durations = new int[files.length];
        if (resources != null) {
            final List<String> resourceFiles = Arrays.asList(resources.getStringArray(R.array.files));
            final String[] resourceDates = resources.getStringArray(R.array.dates);
            final String[] resourceArtists = resources.getStringArray(R.array.artists);
            final String[] resourceAlbums = resources.getStringArray(R.array.albums);
            final int[] resourceDurations = resources.getIntArray(R.array.durations);
            for (int i = 0; i < files.length; i++) {
                // Matches by exact file string and takes the first match: files {b, x} against
                // resource files {a, b} copies resource entry 1 to item 0 and leaves item 1 empty.
                final int found = resourceFiles.indexOf(files[i]);
                if (found != -1) {
                    // The four resource arrays must run parallel to R.array.files and be at least
                    // as long, or this index goes out of bounds.
                    dates[i] = resourceDates[found];
                    artists[i] = resourceArtists[found];
                    albums[i] = resourceAlbums[found];
                    durations[i] = resourceDurations[found];
                }
            }
        }
    }

    public int size() {
        return files.length;
    }

    public boolean hasIndex(final int index) {
        return index >= 0 && index < files.length;
    }

    /** The item at index, or null when the index is out of range. */
    public AudioItem getItem(final int index) {
        if (!hasIndex(index)) {
            return null;
        }
        // Builds a new AudioItem on every call from the parallel arrays at one index.
        return new AudioItem(titles[index], descriptions[index], dates[index], files[index],
            artists[index], albums[index], durations[index], types[index]);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** AudioService sets the index of the item it plays. */
    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        // Null while currentIndex is -1 or when the index falls outside the arrays.
        return getItem(currentIndex);
    }

    /** The same podcast's playlist: same id and url. */
    public boolean isSamePlaylist(final Playlist other) {
        // TextUtils.equals treats two nulls as equal, so null ids and urls can still match.
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(url, other.url);
    }

    /**
     * Reads a playlist from, and writes one to, the app's private file. The file holds a marker,
     * the time it was saved, the id, the url and the items.
     */
    public static class PlaylistLoader {
        /**
         * Read first by load and written first by write; a file starting with any other int is
         * rejected with an IOException.
         */
        private static final int FILE_MARKER = 0x504c5331;

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so a cancel set from another thread is seen by a running load at its next
         * check.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        String id = "";
        String url = "";
        String[] titles = new String[0];
        String[] files = new String[0];
        String[] descriptions = new String[0];
        String[] types = new String[0];
        private boolean stoppedEarly;

        public PlaylistLoader() {
        }

        /** A loader that saves the given playlist, stamped with the time it is made. */
        public PlaylistLoader(final Playlist playlist) {
            id = playlist.id;
            url = playlist.url;
            titles = playlist.titles;
            files = playlist.files;
            descriptions = playlist.descriptions;
            types = playlist.types;
            timestamp = System.currentTimeMillis();
        }

        /**
         * Reads the app's private file. A missing file throws FileNotFoundException, an unreadable
         * one an IOException (state FAILED). A load cancelled before its end keeps nothing it read
         * and reports hasError.
         */
        public void load(final Context context, final String filename) throws IOException {
            // A cancel before start returns without touching the file or the state.
            if (state == LoaderState.CANCELLED) {
                stoppedEarly = true;
                return;
            }
            state = LoaderState.RUNNING;
            DataInputStream in = null;
            try {
                in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
                // Any other first int means the file is not in this format; the catch below marks
                // FAILED.
                if (in.readInt() != FILE_MARKER) {
                    throw new IOException("not a playlist file: " + filename);
                }
                final long savedAt = in.readLong();
                final String savedId = in.readUTF();
                final String savedUrl = in.readUTF();
                // The items follow as count groups of file, title, description and type, the order
                // write uses.
                final int count = in.readInt();
                final String[] savedFiles = new String[count];
                final String[] savedTitles = new String[count];
                final String[] savedDescriptions = new String[count];
                final String[] savedTypes = new String[count];
                for (int i = 0; i < count; i++) {
                    // Checked before each item; returning here leaves the previous fields, state
                    // CANCELLED, and the finally still closes the stream.
                    if (state == LoaderState.CANCELLED) {
                        stoppedEarly = true;
                        return;
                    }
                    savedFiles[i] = in.readUTF();
                    savedTitles[i] = in.readUTF();
                    savedDescriptions[i] = in.readUTF();
                    savedTypes[i] = in.readUTF();
                }
                // Fields change only after every item is read, so a failed or cancelled load never
                // leaves a partial playlist.
                timestamp = savedAt;
                id = savedId;
                url = savedUrl;
                files = savedFiles;
                titles = savedTitles;
                descriptions = savedDescriptions;
                types = savedTypes;
                state = LoaderState.FINISHED;
            } catch (final IOException e) {
                // FileNotFoundException is an IOException too, so a missing file also ends in
                // FAILED before it is rethrown.
                state = LoaderState.FAILED;
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /** True when a load was cancelled before it read the whole file. */
        public boolean hasError() {
            return stoppedEarly;
        }

        /**
         * Field order must match load exactly; the caller owns and closes out.
         */
        public void write(final DataOutputStream out) throws IOException {
            out.writeInt(FILE_MARKER);
            out.writeLong(timestamp);
            out.writeUTF(id);
            out.writeUTF(url);
            // titles, descriptions and types are indexed up to files' length, so they must be at
            // least as long.
            out.writeInt(files.length);
            for (int i = 0; i < files.length; i++) {
                out.writeUTF(files[i]);
                out.writeUTF(titles[i]);
                out.writeUTF(descriptions[i]);
                out.writeUTF(types[i]);
            }
        }
    }

    /**
     * Builds a playlist from the items it holds (titles, files, descriptions, types) plus the items
     * of the given arrays whose file it does not hold yet.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile so cancel from another thread stops a running expand at its next item.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String[] titles = new String[0];
        public String[] files = new String[0];
        public String[] descriptions = new String[0];
        public String[] types = new String[0];
        private final String id;
        private final String url;

        public PlaylistExpander(final String id, final String url) {
            this.id = id;
            this.url = url;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /** Adds the given items; stops when cancelled. */
        public PlaylistExpander expand(final String[] newFiles, final String[] newTitles,
                                       final String[] newDescriptions, final String[] newTypes) {
            // A cancelled expander stays unchanged, and later calls do nothing.
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            // Works on copies, so a cancel mid-loop returns with the held arrays untouched.
            final List<String> allFiles = new ArrayList<>(Arrays.asList(files));
            final List<String> allTitles = new ArrayList<>(Arrays.asList(titles));
            final List<String> allDescriptions = new ArrayList<>(Arrays.asList(descriptions));
            final List<String> allTypes = new ArrayList<>(Arrays.asList(types));
            for (int i = 0; i < newFiles.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                // Dedupes by file, also within newFiles: held {a, b} plus new {b, c, c} gives {a,
                // b, c}; the other new arrays must be at least as long as newFiles.
                if (!allFiles.contains(newFiles[i])) {
                    allFiles.add(newFiles[i]);
                    allTitles.add(newTitles[i]);
                    allDescriptions.add(newDescriptions[i]);
                    allTypes.add(newTypes[i]);
                }
            }
            files = allFiles.toArray(new String[0]);
            titles = allTitles.toArray(new String[0]);
            descriptions = allDescriptions.toArray(new String[0]);
            types = allTypes.toArray(new String[0]);
            // Only a RUNNING expander becomes FINISHED, so a cancel after the loop is kept.
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.FINISHED;
            }
            return this;
        }

        /** The playlist of the items held now, or null when cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // No Resources is passed, so item dates, artists, albums and durations come from the
            // static value, or stay empty if none was ever set.
            return new Playlist(id, url, titles, files, descriptions, types, null);
        }
    }
}
