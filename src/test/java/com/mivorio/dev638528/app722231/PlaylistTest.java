/*
 * Tests for Podcast29904_PlaylistManager's EXPAND, SAVE, LOAD and CANCEL intents and for
 * Playlist's loader and expander underneath them. The manager keeps the loaded playlist in static
 * state, so setUp clears it before building a new manager. Intents go straight to onHandleIntent,
 * which runs synchronously. Results are then read through getStatus, getLoadedPlaylist and the
 * last broadcast. Playlist files are written with PlaylistLoader.write into app-private storage,
 * where LOAD finds them by name and checks their timestamp against MAX_AGE_MILLISECS.
 */
package com.mivorio.dev638528.app722231;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import java.io.DataOutputStream;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String P = "com.mivorio.dev638528.app722231.";
    /**
     * Action names carry the class prefix and extras do not; broadcasts use the same prefix with
     * "broadcast." in place of "action.".
     */
    private static final String ACTION = P + "Podcast29904.PlaylistManager.action.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final long HOUR = 3600 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private Podcast29904_PlaylistManager manager;

    @Before
    public void setUp() {
        // The static playlist would otherwise carry over from an earlier test.
        Podcast29904_PlaylistManager.setLoadedPlaylist(null);
        manager = Robolectric.buildService(Podcast29904_PlaylistManager.class).create().get();
    }

    /**
     * The filename may be null for actions that need none, such as CANCEL and EXPAND.
     */
    private static Intent intent(final String action, final String filename) {
        return new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent lastBroadcast() {
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws rather than returning null when nothing was broadcast.
        return sent.get(sent.size() - 1);
    }

    /**
     * Uses each file also as its title and description, and marks every item "remote".
     */
    private static Playlist playlist(final String... files) {
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.id = "podcast";
        loader.files = files;
        loader.titles = files;
        loader.descriptions = files;
        loader.types = new String[files.length];
        java.util.Arrays.fill(loader.types, "remote");
        return new Playlist(loader, RuntimeEnvironment.getApplication());
    }

    private void writeFile(final String name, final long savedAt) throws Exception {
        // Copies a one-item playlist into a loader so that only the timestamp differs between
        // written files.
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(playlist("http://a.example.com/1.mp3"));
        loader.timestamp = savedAt;
        // Writes to app-private storage, the place LOAD reads a filename from.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(name, Context.MODE_PRIVATE))) {
            loader.write(out);
        }
    }

    private PlaylistStatus load(final String name, final long maxAge) {
        manager.onHandleIntent(intent("LOAD", name).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        return Podcast29904_PlaylistManager.getStatus(app);
    }

    @Test
    public void expandsResourceArraysThenSaveAndLoadGiveTheSameItems() {
        // A one-item playlist already loaded: EXPAND appends to it, so resource items start at
        // index 1.
        Podcast29904_PlaylistManager.setLoadedPlaylist(playlist("http://a.example.com/1.mp3"));
        manager.onHandleIntent(new Intent(ACTION + "EXPAND")
            .putExtra(EXTRA + "FILES_RES_ID", R.array.files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.types));
        assertEquals(PlaylistStatus.EXPANDED, Podcast29904_PlaylistManager.getStatus(app));
        assertEquals("podcast", lastBroadcast().getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist expanded = Podcast29904_PlaylistManager.getLoadedPlaylist();
        final String[] files = app.getResources().getStringArray(R.array.files);
        assertEquals(1 + files.length, expanded.size());
        assertEquals("http://a.example.com/1.mp3", expanded.getItem(0).file);
        assertEquals(files[0], expanded.getItem(1).file);
        // The 1800 duration comes from the resource data for the first file.
        assertEquals(1800, expanded.getItem(1).duration);
        assertTrue(expanded.getItem(1).isDownloadable());
        assertTrue(expanded.getItem(3).isRemoteOnly());
        assertTrue(expanded.getItem(4).isEmbedded());
        assertTrue(expanded.getItem(5).isLocal());
        // An index past the end gives null rather than throwing.
        assertNull(expanded.getItem(6));

        manager.onHandleIntent(intent("SAVE", "list.dat"));
        assertEquals(PlaylistStatus.SAVED, Podcast29904_PlaylistManager.getStatus(app));
        // Cleared so the following LOAD has to read the saved file.
        Podcast29904_PlaylistManager.setLoadedPlaylist(null);
        // The file was just saved, so it is well inside a 24-hour limit.
        assertEquals(PlaylistStatus.FRESH, load("list.dat", 24 * HOUR));
        final Intent loaded = lastBroadcast();
        assertEquals(ACTION.replace("action.", "broadcast.") + "PLAYLIST_LOADED", loaded.getAction());
        assertEquals("list.dat", loaded.getStringExtra(EXTRA + "FILENAME"));
        final Playlist back = Podcast29904_PlaylistManager.getLoadedPlaylist();
        // The round trip keeps the playlist identity, each item and each item's date.
        assertTrue(back.isSamePlaylist(expanded));
        assertEquals(expanded.size(), back.size());
        for (int i = 0; i < back.size(); i++) {
            assertTrue(back.getItem(i).matches(expanded.getItem(i)));
            assertEquals(expanded.getItem(i).date, back.getItem(i).date);
        }
    }

    @Test
    public void staleMissingAndUnreadableFilesAreNotLoaded() throws Exception {
        // Saved 25 hours ago, one hour past the 24-hour limit.
        writeFile("stale.dat", System.currentTimeMillis() - 25 * HOUR);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("bad.dat", Context.MODE_PRIVATE))) {
            // A lone UTF string that the loader cannot read as a playlist.
            out.writeUTF("not a playlist");
        }
        // Each row pairs a file with the expected status name, which is also sent as the STATUS
        // extra.
        final String[][] cases = {{"stale.dat", "STALE"}, {"none.dat", "NOT_FOUND"}, {"bad.dat", "ERROR_LOADING"}};
        for (String[] c : cases) {
            assertEquals(PlaylistStatus.valueOf(c[1]), load(c[0], 24 * HOUR));
            final Intent notLoaded = lastBroadcast();
            assertTrue(notLoaded.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED"));
            assertEquals(c[1], notLoaded.getStringExtra(EXTRA + "STATUS"));
            // A failed load leaves no playlist loaded.
            assertNull(Podcast29904_PlaylistManager.getLoadedPlaylist());
        }
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        writeFile("list.dat", System.currentTimeMillis());
        // CANCEL is delivered through startCommand on a fresh manager; afterwards even a fresh
        // file reports CANCELLED_LOADING.
        manager = Robolectric.buildService(Podcast29904_PlaylistManager.class, intent("CANCEL", null))
            .create().startCommand(0, 1).get();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, load("list.dat", 24 * HOUR));
        assertNull(Podcast29904_PlaylistManager.getLoadedPlaylist());
        Podcast29904_PlaylistManager.setLoadedPlaylist(playlist("x"));
        // The cancel still holds for EXPAND, which reports CANCELLED_EXPANDING.
        manager.onHandleIntent(intent("EXPAND", null));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast29904_PlaylistManager.getStatus(app));

        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A loader already in the CANCELLED state loads nothing, reports an error and leaves files
        // empty.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(app, "list.dat");
        assertTrue(loader.hasError());
        assertEquals(0, loader.files.length);
    }

    @Test
    public void ageCheck() throws Exception {
        writeFile("old.dat", System.currentTimeMillis() - 25 * HOUR);
        writeFile("future.dat", System.currentTimeMillis() + HOUR);
        // A maximum age of 0 imposes no limit, so a 25-hour-old file still loads as FRESH.
        assertEquals(PlaylistStatus.FRESH, load("old.dat", 0));
        // A 26-hour limit admits the 25-hour-old file.
        assertEquals(PlaylistStatus.FRESH, load("old.dat", 26 * HOUR));
        // A timestamp in the future counts as STALE.
        assertEquals(PlaylistStatus.STALE, load("future.dat", 24 * HOUR));
    }

    @Test
    public void expandAddsOnlyFilesNotHeldAndStopsWhenCancelled() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "url");
        expander.files = new String[] {"a", "b"};
        expander.titles = new String[] {"A", "B"};
        expander.descriptions = expander.types = new String[] {"", ""};
        // Only "c" is new: "b" is already held, so its title stays "B" and "B2" is dropped.
        final Playlist merged = expander.expand(new String[] {"b", "c"}, new String[] {"B2", "C"},
            new String[] {"", ""}, new String[] {"local", "local"}).build();
        assertArrayEquals(new String[] {"a", "b", "c"}, merged.files);
        assertArrayEquals(new String[] {"A", "B", "C"}, merged.titles);
        assertEquals("id", merged.id);

        // After cancel, the expander's build returns null instead of a merged playlist.
        expander.cancel();
        assertNull(expander.expand(new String[] {"d"}, new String[] {"D"}, new String[] {""},
            new String[] {""}).build());
    }
}
