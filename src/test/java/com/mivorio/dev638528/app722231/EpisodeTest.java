/*
 * Tests the Podcast29904_Episode screen with real AudioCacheService and AudioService instances
 * bound into it. setUp gives every media source a 60000 ms duration, creates both services and
 * registers their binders for the actions the screen binds with. open loads a playlist from the
 * podcast's resource arrays into Podcast29904_PlaylistManager and then starts the screen.
 * Robolectric only queues the intents the screen sends to AudioService, and runAudio delivers
 * them, so each test decides when the player reacts. started finds the last intent sent to a given
 * service.
 */
package com.mivorio.dev638528.app722231;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Objects;

@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {
    private static final String PKG = "com.mivorio.dev638528.app722231.";
    private static final String PLAY = PKG + "audio.action.PLAY";

    private Application app;
    private AudioCacheService cache;
    private AudioService audio;
    private ActivityController<Podcast29904_Episode> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Registered before any screen opens, so the screen's bindService calls connect to these
        // exact instances.
        bind(AudioCacheService.class, "AudioCache.action.START", cache.onBind(null));
        audio = Robolectric.buildService(AudioService.class).create().get();
        bind(AudioService.class, "audio.action.START", audio.onBind(null));
        // AudioService is bound under two actions, and both are answered by the one audio instance
        // the tests inspect.
        bind(AudioService.class, "audio.action.PLAY", audio.onBind(null));
    }

    private void bind(Class<?> type, String action, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PKG + action, null, app, type), new ComponentName(app, type), binder);
    }

    private String[] files() {
        return app.getResources().getStringArray(R.array.files);
    }

    /** The Episode screen as the list opens it, on the playlist of the podcast's arrays (with these files). */
    private Podcast29904_Episode open(String[] files, int track) {
        Resources res = app.getResources();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Replacing files lets a test point an episode at a local server. The other arrays come
        // from resources unchanged.
        loader.files = files;
        loader.titles = res.getStringArray(R.array.titles);
        loader.descriptions = res.getStringArray(R.array.descriptions);
        loader.types = res.getStringArray(R.array.types);
        // Set before the activity is built, because the screen is opened on this playlist at
        // TRACK_INDEX.
        Podcast29904_PlaylistManager.setLoadedPlaylist(new Playlist(loader, app));
        controller = Robolectric.buildActivity(Podcast29904_Episode.class,
                new Intent(app, Podcast29904_Episode.class).putExtra("TRACK_INDEX", track)).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        // Advances fake time by 100 ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String text(Podcast29904_Episode episode, int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    /** The last intent with that action (null: none) the app started for that service. */
    private Intent started(Class<?> service, String action) {
        Intent last = null;
        // Keeps the last match, so a later send overrides an earlier one. An action of null
        // matches intents that have no action.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (service.getName().equals(intent.getComponent().getClassName())
                    && Objects.equals(action, intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    /** Runs the intents that the screen started for AudioService, as Android delivers them. */
    private void runAudio() {
        Intent intent;
        // Drains the whole started-service queue. Intents for any other service are dropped
        // without being run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                audio.onStartCommand(intent, 0, 1);
            }
        }
        idle();
    }

    private static boolean visible(Podcast29904_Episode episode, int id) {
        // Looks the item up in the toolbar's menu. An id missing from that menu makes findItem
        // return null, and this line then throws.
        return ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    @Test
    public void showsTheEpisodeWithItsSavedPosition() {
        // 65000 ms is stored as episode 2's saved position, and the screen shows it as 1:05.
        cache.putInt(files()[1], 65000);
        Podcast29904_Episode episode = open(files(), 1);
        assertEquals("Episode 2: Questions and Answers", text(episode, R.id.title_text));
        assertEquals("2 of 5", text(episode, R.id.track_text));
        assertEquals("Mar 11, 2019", text(episode, R.id.date_text));
        assertEquals("We answer the questions our listeners sent in.", text(episode, R.id.description_text));
        assertEquals("40:00", text(episode, R.id.time_total));
        assertEquals("1:05", text(episode, R.id.time_current));

        // opened without an episode index: the cache service connects to an empty screen
        episode = open(files(), -1);
        assertEquals("", text(episode, R.id.title_text));
    }

    @Test
    public void playStreamsAnEpisodeThatIsNotDownloaded() {
        Podcast29904_Episode episode = open(files(), 0);
        episode.findViewById(R.id.play).performClick();
        // For an episode that is not downloaded, in the default mode, play goes straight to
        // AudioService with the episode index and starts no download.
        assertEquals(0, started(AudioService.class, PLAY).getIntExtra(PKG + "extra.TRACK_INDEX", -1));
        assertNull(started(FileDownloader.class, null));
        assertEquals(CacheItem.CacheStatus.STREAMING.describe(app), text(episode, R.id.status_text));
    }

    @Test
    public void statusFollowsThePlayerAndAFailedNextItemShowsItsError() throws Exception {
        String[] files = files();
        // Any attempt to open episode 2 fails with an IOException, which the end of this test
        // relies on.
        ShadowMediaPlayer.addException(DataSource.toDataSource(files[1]), new IOException("cannot open"));
        Podcast29904_Episode episode = open(files, 0);
        String[] seen = new String[5];
        // 0 stands for the Stop item of the options menu rather than a view. The expected statuses
        // line up one by one with these five actions.
        int[] clicks = {R.id.play, R.id.pause, R.id.play, 0, R.id.play};
        for (int i = 0; i < clicks.length; i++) {
            if (clicks[i] == 0) {
                shadowOf(episode).clickMenuItem(R.id.stop);
            } else {
                episode.findViewById(clicks[i]).performClick();
            }
            // Each action's intents are delivered before the status is read, so the text shows the
            // player's reaction and not only the click.
            runAudio();
            seen[i] = text(episode, R.id.status_text);
        }
        assertEquals(Arrays.asList("Streaming", "Paused", "Streaming", "", "Streaming"),
                Arrays.asList(seen));

        // the player leaves the playing episode for another, then comes back to it
        audio.onStartCommand(new Intent(PLAY).putExtra(PKG + "extra.TRACK_INDEX", 3), 0, 1);
        // When the player switches to index 3, the episode it left is marked STOPPED.
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getItemType(files[0]));
        audio.onStartCommand(new Intent(PLAY).putExtra(PKG + "extra.TRACK_INDEX", 0), 0, 1);
        idle();
        // Completing episode 1 moves the player to episode 2, whose source throws. The screen then
        // shows 2 of 5 with the ERROR status.
        shadowOf(audio.player.mediaPlayer).invokeCompletionListener();
        idle();
        assertEquals("2 of 5", text(episode, R.id.track_text));
        assertEquals(CacheItem.CacheStatus.ERROR.describe(app), text(episode, R.id.status_text));
    }

    @Test
    public void playsAnEmbeddedEpisodeBeforeTheCacheServiceConnects() {
        // The cache service never connects here, yet play must still start AudioService for index
        // 3.
        shadowOf(app).declareActionUnbindable(PKG + "AudioCache.action.START");
        Podcast29904_Episode episode = open(files(), 3);
        episode.findViewById(R.id.play).performClick();
        assertEquals(3, started(AudioService.class, PLAY).getIntExtra(PKG + "extra.TRACK_INDEX", -1));
    }

    @Test
    public void playStreamsTheLiveStream() {
        Podcast29904_Episode episode = open(files(), 2);
        episode.findViewById(R.id.play).performClick();
        runAudio();
        // The live stream at index 2 is handed to the player as its own URL.
        assertEquals(DataSource.toDataSource(files()[2]), shadowOf(audio.player.mediaPlayer).getDataSource());
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(CacheItem.CacheStatus.STREAMING.describe(app), text(episode, R.id.status_text));
    }

    @Test
    public void playInDownloadModeDownloadsThenPlays() throws Exception {
        // In DOWNLOAD mode, play fetches the file first instead of streaming it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Each request gets 4096 zero bytes with a matching length, a complete small download.
            exchange.sendResponseHeaders(200, 4096);
            exchange.getResponseBody().write(new byte[4096]);
            exchange.close();
        });
        server.start();
        try {
            String[] files = files();
            files[0] = "http://127.0.0.1:" + server.getAddress().getPort() + "/episode.mp3";
            Podcast29904_Episode episode = open(files, 0);
            episode.findViewById(R.id.play).performClick();
            // Nothing is sent to the player before the download finishes.
            assertNull(started(AudioService.class, PLAY));
            Intent download = started(FileDownloader.class, null);
            // The download runs synchronously on the test thread, and the following idle delivers
            // its broadcasts.
            Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
            idle();
            assertTrue(cache.isDownloaded(files[0]));
            // Finishing the download is what sends PLAY for index 0.
            assertEquals(0, started(AudioService.class, PLAY).getIntExtra(PKG + "extra.TRACK_INDEX", -1));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void optionsMenuFollowsTheCacheState() throws Exception {
        String file = files()[0];
        Podcast29904_Episode episode = open(files(), 0);
        assertTrue(visible(episode, R.id.download));
        assertFalse(visible(episode, R.id.cancel_download) || visible(episode, R.id.delete));

        // Changing the status directly in the cache must update the menu after one idle.
        cache.putItem(file, CacheItem.CacheStatus.DOWNLOADING);
        idle();
        assertTrue(visible(episode, R.id.cancel_download));
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        // Cancelling is sent to FileDownloader as an intent with the CANCEL action. The test only
        // checks that this intent was started.
        assertNotNull(started(FileDownloader.class, PKG + "FileDownloader.action.CANCEL"));

        // Delete is offered only with a real file under the cache path, the downloaded flag and
        // the DOWNLOADED status.
        File cached = new File(cache.getPath(file));
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        cache.setDownloaded(file, true);
        cache.putItem(file, CacheItem.CacheStatus.DOWNLOADED);
        idle();
        assertTrue(visible(episode, R.id.delete));
        assertFalse(visible(episode, R.id.download));
        shadowOf(episode).clickMenuItem(R.id.delete);
        // Waits in real time, up to about two seconds, because the file is removed off the main
        // looper.
        for (int i = 0; i < 100 && cached.exists(); i++) {
            Thread.sleep(20);
        }
        idle();
        assertFalse(cached.exists() || cache.isDownloaded(file));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuOffersDownloadAndPlay() {
        Podcast29904_Episode episode = open(files(), 1);
        // Builds the context menu directly and lets the screen fill it as it would for a long
        // press on Play.
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.play), null);
        // Items 11, 12 and 14 must be offered for this episode and item 19 must not. Item 11 is
        // the one selected below.
        assertNotNull(menu.findItem(11));
        assertNotNull(menu.findItem(12));
        assertNotNull(menu.findItem(14));
        assertNull(menu.findItem(19));
        episode.onContextItemSelected(menu.findItem(11));
        // Choosing item 11 queues a download with AUTOPLAY set and marks the item QUEUED.
        assertTrue(started(FileDownloader.class, null).getBooleanExtra(PKG + "extra.AUTOPLAY", false));
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getItemType(files()[1]));
    }

    @Test
    public void shareSendsTheEpisodeText() {
        Podcast29904_Episode episode = open(files(), 1);
        shadowOf(episode).clickMenuItem(R.id.share);
        Intent send = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the title, the credits in parentheses, and then the episode URL.
        assertEquals("Listening to Episode 2: Questions and Answers (Example Podcast Team, Example Podcast, "
                + "Mar 11, 2019) " + files()[1], send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void screenReportsItsPageViewShowsTheBannerGoesUpAndEndsTheSession() {
        ShadowLog.clear();
        Podcast29904_Episode episode = open(files(), 0);
        LinearLayout ads = episode.findViewById(R.id.contentAdLayout);
        assertEquals(app.getString(R.string.ad_placeholder), ((TextView) ads.getChildAt(0)).getText().toString());
        // The analytics calls are checked through the log lines they write under this tag.
        String log = ShadowLog.getLogsForTag("Flurry").toString();
        assertTrue(log.contains("page_view") && log.contains("activity_type=Podcast Episode"));
        assertTrue(log.contains("banner_ad"));

        assertTrue((episode.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Up navigation leads to the Podcast29904 screen.
        assertEquals(PKG + "Podcast29904", episode.getSupportParentActivityIntent().getComponent().getClassName());

        episode.finish();
        // Pausing, stopping and destroying the screen must end the analytics session, which turns
        // tracking off.
        controller.pause().stop().destroy();
        assertFalse(Analytics.isTrackingEnabled());
    }
}
