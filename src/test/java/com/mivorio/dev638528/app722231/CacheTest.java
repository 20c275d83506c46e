/*
 * Runs AudioCacheService and FileDownloader against a local HTTP server and checks the broadcasts,
 * item states and files they leave. setUp starts a loopback server whose answer depends on the
 * path. It also registers one receiver that records every cache and downloader broadcast, in
 * order, in got. Services are driven by hand: cache builds AudioCacheService with one action and
 * one extra, downloader and runNext take the next queued service and run it, and await idles the
 * main looper until enough broadcasts of an action have arrived.
 */
package com.mivorio.dev638528.app722231;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.mivorio.dev638528.app722231.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Download, cancel, delete and keep the cache, through AudioCacheService and FileDownloader. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    static final String A = "com.mivorio.dev638528.app722231.", AC = A + "AudioCache.",
            FROM = A + "extra.FROM_URI", FILENAME = A + "extra.FILENAME";
    /**
     * The audio paths all serve these 40000 bytes, written in two halves of 20000.
     */
    static final byte[] BODY = new byte[40000];
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> got = new ArrayList<>();
    final CountDownLatch release = new CountDownLatch(1);
    HttpServer server;

    @Before
    public void setUp() throws IOException {
        // BODY is static, so it is refilled before every test. The fixed seed makes the content
        // the same in every run.
        new Random(7).nextBytes(BODY);
        // Port 0 lets the system pick a free port, which url reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            final String p = ex.getRequestURI().getPath();
            // /page answers as text/html, which the download test expects to end in ERROR. Every
            // other path is served as audio/mpeg.
            ex.getResponseHeaders().set("Content-Type", p.equals("/page") ? "text/html" : "audio/mpeg");
            try (OutputStream out = ex.getResponseBody()) {
                // /fail answers 500 with length -1, which HttpServer takes as no body. Every other
                // path announces all 40000 bytes.
                ex.sendResponseHeaders(p.equals("/fail") ? 500 : 200, p.equals("/fail") ? -1 : BODY.length);
                out.write(BODY, 0, 20000);
                out.flush();
                // For /slow the second half waits until release is counted down or five seconds
                // pass. This keeps a download in progress long enough to cancel it.
                if (p.equals("/slow"))
                    release.await(5, TimeUnit.SECONDS);
                out.write(BODY, 20000, BODY.length - 20000);
            } catch (IOException | InterruptedException ignored) {
            }
        });
        server.start();
        final IntentFilter filter = new IntentFilter();
        // An intent that carries a category the filter lacks does not match. Adding DEFAULT lets
        // broadcasts with that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "SAVED", "LOADED"})
            filter.addAction(AC + "broadcast." + action);
        filter.addAction(A + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(A + "FileDownloader.broadcast.CANCELLED");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees a handler still waiting in the /slow branch before the server stops.
        release.countDown();
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Only creates the service. Each test calls startCommand itself, so it can plant files or
     * state between create and start.
     */
    ServiceController<AudioCacheService> cache(String action, String extra, String value) {
        return Robolectric.buildService(AudioCacheService.class,
                new Intent(AC + "action." + action).putExtra(extra, value)).create();
    }

    ServiceController<FileDownloader> downloader() {
        // Expects the next queued service to be the FileDownloader that AudioCacheService started.
        // startCommand(0, 1) then delivers that intent with start id 1.
        final Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    List<Intent> all(String action) {
        final List<Intent> list = new ArrayList<>();
        // Matches by suffix, so the short name "PROGRESS" finds the downloader broadcast without
        // its full prefix.
        for (Intent intent : got)
            if (intent.getAction().endsWith(action))
                list.add(intent);
        return list;
    }

    Intent await(String action, int count) throws InterruptedException {
        // Polls up to 1000 times, 5 ms apart (about five seconds), idling the main looper each
        // time so queued broadcasts are delivered. It returns the count-th match, at index count -
        // 1.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (all(action).size() >= count)
                return all(action).get(count - 1);
            Thread.sleep(5);
        }
        throw new AssertionError("no " + action);
    }

    @Test
    public void downloadWritesFileWithProgressAndStatus() throws Exception {
        final String uri = url("/ep.mp3");
        final AudioCacheService service = cache("DOWNLOAD", FROM, uri).startCommand(0, 1).get();
        // Right after the start command the item is QUEUED, because FileDownloader has not run
        // yet.
        assertEquals(CacheStatus.QUEUED, service.getItemType(uri));
        downloader();
        final Intent done = await("AudioCache.broadcast.DOWNLOADED", 1);
        assertEquals(uri, all("AudioCache.broadcast.DOWNLOADING").get(0).getStringExtra(FROM));
        final Intent progress = await("PROGRESS", 1);
        // The first PROGRESS already reports a total of 40000, and the last one reports all 40000
        // bytes received.
        assertEquals(BODY.length, progress.getLongExtra(A + "extra.TOTAL_BYTES", 0));
        assertEquals(BODY.length, all("PROGRESS").get(all("PROGRESS").size() - 1)
                .getLongExtra(A + "extra.PROGRESS_BYTES", 0));
        assertEquals(CacheStatus.DOWNLOADED, service.getItemType(uri));
        assertTrue(service.isDownloaded(uri));
        assertEquals(service.getPath(uri), done.getStringExtra(A + "extra.TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
    }

    @Test
    public void htmlAnswerAndServerErrorEndAsError() throws Exception {
        for (String path : new String[] {"/page", "/fail"}) {
            // got is cleared so that await finds this path's ERROR and not the previous path's.
            got.clear();
            final String uri = url(path);
            final AudioCacheService service = cache("DOWNLOAD", FROM, uri).startCommand(0, 1).get();
            downloader();
            assertTrue(await("AudioCache.broadcast.ERROR", 1).getStringExtra(A + "extra.FILE").length() > 0);
            assertEquals(CacheStatus.ERROR, service.getItemType(uri));
            assertFalse(service.isDownloaded(uri));
            assertFalse(new File(service.getPath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsDownloadAndLeavesNoFile() throws Exception {
        final String uri = url("/slow");
        final AudioCacheService service = cache("DOWNLOAD", FROM, uri).startCommand(0, 1).get();
        final ServiceController<FileDownloader> downloader = downloader();
        // One PROGRESS means bytes are flowing while the server holds back the second half.
        await("PROGRESS", 1);
        assertEquals(CacheStatus.DOWNLOADING, service.getItemType(uri));
        service.cancelDownload(uri);
        // The cancel intent from cancelDownload reaches the running downloader as start id 2, on
        // the same instance.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // One second of looper time passes before release, so the cancel lands while the transfer
        // is still blocked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        release.countDown();
        await("CANCELLED", 2);
        // About 200 ms more of idling gives any late DOWNLOADED or ERROR time to arrive, which
        // makes the absence check below meaningful.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheStatus.CANCELLED, service.getItemType(uri));
        assertTrue(all("DOWNLOADED").isEmpty() && all("ERROR").isEmpty());
        assertFalse(new File(service.getPath(uri)).exists());
        assertFalse(new File(service.getPath(uri) + ".part").exists());
    }

    @Test
    public void deleteRemovesFileAndResetsItem() throws Exception {
        final String uri = url("/ep.mp3");
        // The DELETE intent is attached but not yet started, so a downloaded file and its state
        // can be planted first.
        final ServiceController<AudioCacheService> controller = cache("DELETE", FROM, uri);
        final AudioCacheService service = controller.get();
        final File file = new File(service.getPath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), BODY);
        service.setDownloaded(uri, true);
        service.putItem(uri, CacheStatus.DOWNLOADED);
        controller.startCommand(0, 1);
        assertEquals(uri, await("DELETED", 1).getStringExtra(FROM));
        assertFalse(file.exists());
        // Deleting resets the item to READY; the item stays in the cache.
        assertEquals(CacheStatus.READY, service.getItemType(uri));
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void savedCacheLoadsBackInNewService() throws Exception {
        final ServiceController<AudioCacheService> controller = cache("SAVE_CACHE", FILENAME, "t.dat");
        final AudioCacheService first = controller.get();
        // Covers a position with a status, a downloaded flag and a bare status, all of which must
        // survive the round trip.
        first.putTypedInt("http://a/1.mp3", 4200, CacheStatus.PAUSED);
        first.setDownloaded("http://a/1.mp3", true);
        first.putItem("http://a/2.mp3", CacheStatus.ERROR);
        controller.startCommand(0, 1);
        // Saving runs in an IntentService that the test executes by hand. SAVED can only arrive
        // after that.
        runNext(AudioCacheSaver.class);
        assertEquals("t.dat", await("AudioCache.broadcast.SAVED", 1).getStringExtra(FILENAME));
        // A new service instance reads the file, so the checked values can only come from the
        // saved data.
        final AudioCacheService second = cache("LOAD_CACHE", FILENAME, "t.dat").startCommand(0, 1).get();
        runNext(AudioCacheLoader.class);
        await("AudioCache.broadcast.LOADED", 1);
        assertEquals(CacheStatus.PAUSED, second.getItemType("http://a/1.mp3"));
        assertEquals(4200, second.getInt("http://a/1.mp3"));
        assertTrue(second.isDownloaded("http://a/1.mp3"));
        assertEquals(CacheStatus.ERROR, second.getItemType("http://a/2.mp3"));
        assertFalse(second.isDownloaded("http://a/2.mp3"));
    }

    @Test
    public void existingFileCountsAsDownloaded() throws Exception {
        // With /fail as the address, reaching DOWNLOADED shows that the file already on disk was
        // accepted, since fetching /fail ends in ERROR.
        final String uri = url("/fail");
        final ServiceController<AudioCacheService> controller = cache("DOWNLOAD", FROM, uri);
        final AudioCacheService service = controller.get();
        final File file = new File(service.getPath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), BODY);
        controller.startCommand(0, 1);
        downloader();
        await("AudioCache.broadcast.DOWNLOADED", 1);
        // No DOWNLOADING broadcast means no transfer was begun for the file that was already
        // there.
        assertTrue(all("DOWNLOADING").isEmpty());
        assertTrue(service.isDownloaded(uri));
        // Downloaded and present: answered at once, no downloader started.
        assertTrue(service.download(uri, false, false));
        assertEquals(uri, await("ALREADY_IN_CACHE", 1).getStringExtra(FROM));
        assertNull(shadowOf(app).getNextStartedService());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void missingFileLoadsEmptyAndUnreadableFileFails() throws Exception {
        try (OutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            // Content the loader cannot turn into a cache. The test only relies on loading it
            // failing.
            out.write(new byte[] {0, 0, 0, 5});
        }
        final AudioCacheLoader loader = Robolectric.buildService(AudioCacheLoader.class).create().get();
        // After each call the test reads this list again and takes its last entry as that call's
        // broadcast.
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        loader.onHandleIntent(new Intent().putExtra(FILENAME, "none.dat"));
        final Intent loaded = sent.get(sent.size() - 1);
        assertTrue(loaded.getAction().endsWith("AudioCacheLoader.broadcast.LOADED"));
        final AudioCacheMap map = loaded.getParcelableExtra(A + "extra.AUDIO_CACHE");
        assertFalse(map.containsItem("http://a/1.mp3"));
        loader.onHandleIntent(new Intent().putExtra(FILENAME, "bad.dat"));
        assertTrue(sent.get(sent.size() - 1).getAction().endsWith("AudioCacheLoader.broadcast.ERROR"));
        assertEquals("bad.dat", sent.get(sent.size() - 1).getStringExtra(FILENAME));
    }

    @Test
    public void requestOfAnotherFileSavesTheLoadedOneFirst() throws Exception {
        final AudioCacheService service = cache("LOAD_CACHE", FILENAME, "one.dat").startCommand(0, 1).get();
        runNext(AudioCacheLoader.class);
        await("AudioCache.broadcast.LOADED", 1);
        // Asking for two.dat while one.dat is loaded must queue a save of one.dat first, then a
        // load of two.dat.
        service.request("two.dat");
        assertEquals("one.dat", runNext(AudioCacheSaver.class).getStringExtra(FILENAME));
        await("AudioCache.broadcast.SAVED", 1);
        assertEquals("two.dat", runNext(AudioCacheLoader.class).getStringExtra(FILENAME));
    }

    /**
     * Takes the next queued service, checks its class and runs onHandleIntent synchronously on the
     * test thread. It returns the intent so the caller can check its extras.
     */
    Intent runNext(Class<? extends android.app.IntentService> type) {
        final Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        if (type == AudioCacheSaver.class)
            Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        else
            Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        return intent;
    }
}
