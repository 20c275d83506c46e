/*
 * End-to-end Robolectric tests of the Podcast29904 episode list, the episode screen, the menu and
 * the track-info dialogs. Robolectric does not run started services on its own. runServices
 * therefore pulls each started-service intent and calls onHandleIntent for the cache loader, the
 * cache saver and the playlist manager, idling after each. startCacheService registers binders so
 * that the app's binds reach a cache instance the test holds, and a single AudioService. The
 * stream tests serve a page from a local HttpServer, which tearDown stops.
 */
package com.mivorio.dev638528.app722231;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Podcast29904_PlaylistManager manager;
    private AudioCacheService cache;
    private HttpServer server;

    @Before
    public void setUp() {
        // The loaded playlist is static, so it is cleared before each test.
        Podcast29904_PlaylistManager.setLoadedPlaylist(null);
        manager = Robolectric.buildService(Podcast29904_PlaylistManager.class).create().get();
        startCacheService();
        // the loaders' background work runs at once; their results still wait for the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Only the stream tests create a server.
        if (server != null) {
            server.stop(0);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new cache service, handed to the app's binds as Android would (AudioService binds it too). */
    private void startCacheService() {
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bind(AudioCacheService.class, "AudioCache.action.START", cache.onBind(null));
        // One AudioService instance answers binds sent with either START or PLAY.
        final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        bind(AudioService.class, "audio.action.START", audio.onBind(null));
        bind(AudioService.class, "audio.action.PLAY", audio.onBind(null));
    }

    private void bind(final Class<?> type, final String action, final IBinder binder) {
        // Binds are matched on action and component together, so each action needs its own
        // registration.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
                "com.mivorio.dev638528.app722231." + action, null, app, type), new ComponentName(app, type), binder);
    }

    /** Starts the app and runs the intents of the playlist manager and the cache's loader and saver. */
    private Podcast29904 start() {
        // setup takes the activity through create, start and resume, so its startup intents are
        // already queued.
        final Podcast29904 activity = Robolectric.buildActivity(Podcast29904.class).setup().get();
        runServices();
        return activity;
    }

    private void runServices() {
        idle();
        Intent intent;
        // Services started while an intent is handled join the queue and are drained in the same
        // loop; intents for any other service are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final String name = intent.getComponent().getClassName();
            if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(Podcast29904_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
            }
            // Idles so each service's broadcasts and posted results reach the activity before the
            // next intent.
            idle();
        }
    }

    private static RecyclerView.ViewHolder row(final Podcast29904 activity, final int position) {
        // Row 0 is the header, so episode i sits at position i + 1.
        return ((RecyclerView) activity.findViewById(R.id.episode_list)).findViewHolderForAdapterPosition(position);
    }

    /** Starts the list on one episode (the header is row 0). */
    private Podcast29904 startWith(final String file, final String type) {
        // A one-episode playlist is preset, so the startup work uses it instead of expanding the
        // resource arrays.
        Podcast29904_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("test", "").expand(
                new String[] {file}, new String[] {"Title"}, new String[] {"About it"}, new String[] {type}).build());
        return start();
    }

    /** Long-presses the episode: dialog 3 shows, then dialog 2 in its place with the text it returns. */
    private static String trackInfo(final Podcast29904 activity) {
        row(activity, 1).itemView.performLongClick();
        // While the info loads, a ProgressDialog with id 3 is shown.
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        idle();
        // The idle delivers the result; dialog 3 is removed and dialog 2 holds the text.
        assertNull(shadowOf(activity).getDialogById(3));
        final Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        return ((TextView) info.findViewById(android.R.id.message)).getText().toString();
    }

    private String serve(final String page) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the returned URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The episode gets the /live URL, yet only /7.html is served; the tests expect that page's
        // body in the dialog or in lastBadHtml.
        server.createContext("/7.html", exchange -> {
            final byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @Test
    public void firstStartExpandsAndSavesTheArraysTheNextLoadsTheFileATapOpensTheEpisode() {
        final String[] titles = app.getResources().getStringArray(R.array.titles);
        Podcast29904 activity = start();
        // First start: no saved file exists, so the arrays are expanded and then saved.
        assertEquals(PlaylistStatus.SAVED, Podcast29904_PlaylistManager.getStatus(app));
        // One row per title plus the header row.
        assertEquals(titles.length + 1, ((RecyclerView) activity.findViewById(R.id.episode_list)).getAdapter().getItemCount());

        Podcast29904_PlaylistManager.setLoadedPlaylist(null);
        activity = start();
        // The second start reads back the file the first one saved.
        assertEquals(PlaylistStatus.FRESH, Podcast29904_PlaylistManager.getStatus(app));
        final TextView title = row(activity, 2).itemView.findViewById(R.id.episode_title);
        assertEquals(titles[1], title.getText().toString());

        row(activity, 2).itemView.performClick();
        final Intent episode = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast29904_Episode.class.getName(), episode.getComponent().getClassName());
        // Row 2 opens track index 1, one less than its position because of the header.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void afterARestartAnEpisodeOpenedFromTheListShowsItsKeptStatusAndPositionAtOnce() {
        final String file = app.getResources().getStringArray(R.array.files)[0];
        start();
        cache.putItem(file, CacheItem.CacheStatus.PAUSED);
        cache.putInt(file, 7000);
        // saveCache queues the saver, which runServices then runs to write the file.
        cache.saveCache("Podcast29904_cache.dat");
        runServices();

        cache.onDestroy();
        Podcast29904_PlaylistManager.setLoadedPlaylist(null);
        // A new cache instance starts empty, so its state must come from the saved file through
        // the loader.
        startCacheService();
        final Podcast29904 activity = start();
        row(activity, 1).itemView.performClick();
        final Podcast29904_Episode episode = Robolectric.buildActivity(Podcast29904_Episode.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Paused", ((TextView) episode.findViewById(R.id.status_text)).getText().toString());
        // The stored 7000 ms is shown as "0:07".
        assertEquals("0:07", ((TextView) episode.findViewById(R.id.time_current)).getText().toString());
        episode.findViewById(R.id.play).performClick();
        final List<Intent> started = shadowOf(app).getAllStartedServices();
        // The episode's play sends the kept position as SEEK_TO.
        assertEquals(7000, started.get(started.size() - 1).getIntExtra("com.mivorio.dev638528.app722231.extra.SEEK_TO", -1));
    }

    @Test
    public void theMenuOpensTheWebsiteScreen() {
        final Podcast29904 activity = start();
        final Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals("Website", menu.getItem(0).getTitle().toString());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        assertEquals(Website449205.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoOfAnEmbeddedEpisodeShowsItsTags() {
        // Picks the first resource file whose type is "embedded".
        final String file = app.getResources().getStringArray(R.array.files)[
                Arrays.asList(app.getResources().getStringArray(R.array.types)).indexOf("embedded")];
        // Every asset descriptor maps to the "asset" key, under which the tags are registered.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Tag Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        final String text = trackInfo(startWith(file, "embedded"));
        // The tags come first and the description ends the text.
        assertTrue(text, text.contains("Tag Artist") && text.contains("2019") && text.endsWith("About it"));
    }

    @Test
    public void trackInfoWithoutTagsToReadShowsTheDescription() {
        // A remote item yields no tags, so the text is exactly the description.
        assertEquals("About it", trackInfo(startWith("http://podcast.example.com/1.mp3", "remote")));
    }

    @Test
    public void trackInfoOfALiveStreamShowsWhatItPlaysNow() throws Exception {
        final String url = serve("<html><body>3,1,9,100,3,128,Band - Song, Live</body></html>");
        final String text = trackInfo(startWith(url, "stream"));
        assertTrue(text, text.contains("Band - Song, Live"));
    }

    @Test
    public void trackInfoThatCannotBeReadEndsInAToast() throws Exception {
        // A page the app cannot parse is stored in lastBadHtml, and the progress dialog stays
        // open.
        final Podcast29904 activity = startWith(serve("<html>offline</html>"), "stream");
        row(activity, 1).itemView.performLongClick();
        idle();
        assertEquals("<html>offline</html>", activity.lastBadHtml);
        assertNotNull(shadowOf(activity).getDialogById(3));

        // After 15 seconds of looper time the dialog is gone and the failure toast has been shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
