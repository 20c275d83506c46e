/*
 * Holds an in-memory map of audio cache entries keyed by source URI and exposes it through the
 * CacheStore interface, passing its getters and setters to the current map. Disk and network work
 * goes to separate services through startService: FileDownloader fetches files, AudioCacheSaver
 * writes the map to a named file and AudioCacheLoader reads one back. Those services reply with
 * broadcasts. Three inner receivers, registered in onCreate and removed in onDestroy, match each
 * reply against the in-flight file name or an existing URI entry before changing state. Item
 * changes the map reports are re-broadcast as STATUS_CHANGE and forwarded to one external
 * listener, and results reach the app as BROADCAST_ACTION_* intents. request switches cache files
 * by saving the loaded one first and loading the requested one once that save reports back.
 */
package com.mivorio.dev638528.app722231;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev638528.app722231.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

    /**
     * Actions accepted by onStartCommand, each mapped to one branch there; START and SET_ITEM do
     * no work of their own.
     */
    public static final String INTENT_ACTION_START = "com.mivorio.dev638528.app722231.AudioCache.action.START";
    public static final String INTENT_ACTION_SAVE_CACHE = "com.mivorio.dev638528.app722231.AudioCache.action.SAVE_CACHE";
    public static final String INTENT_ACTION_LOAD_CACHE = "com.mivorio.dev638528.app722231.AudioCache.action.LOAD_CACHE";
    public static final String INTENT_ACTION_SET_ITEM = "com.mivorio.dev638528.app722231.AudioCache.action.SET_ITEM";
    public static final String INTENT_ACTION_DOWNLOAD = "com.mivorio.dev638528.app722231.AudioCache.action.DOWNLOAD";
    public static final String INTENT_ACTION_DELETE = "com.mivorio.dev638528.app722231.AudioCache.action.DELETE";
    /**
     * Actions this service broadcasts to the app. Each broadcast also carries CATEGORY_DEFAULT, so
     * a receiver's filter must list that category to match.
     */
    public static final String BROADCAST_ACTION_ALREADY_IN_CACHE = "com.mivorio.dev638528.app722231.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_ACTION_DOWNLOADING = "com.mivorio.dev638528.app722231.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.mivorio.dev638528.app722231.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ACTION_CANCELLED = "com.mivorio.dev638528.app722231.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_DELETED = "com.mivorio.dev638528.app722231.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ACTION_SAVED = "com.mivorio.dev638528.app722231.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ACTION_LOADED = "com.mivorio.dev638528.app722231.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev638528.app722231.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ACTION_STATUS_CHANGE = "com.mivorio.dev638528.app722231.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extra keys shared by incoming intents, outgoing broadcasts and helper replies; FROM_URI,
     * FILENAME and AUTOPLAY are read back from the helpers' replies, so sender and reader must use
     * these exact strings.
     */
    public static final String INTENT_EXTRA_FROM_URI = "com.mivorio.dev638528.app722231.extra.FROM_URI";
    public static final String INTENT_EXTRA_OVERWRITE = "com.mivorio.dev638528.app722231.extra.OVERWRITE";
    public static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev638528.app722231.extra.FILENAME";
    public static final String INTENT_EXTRA_AUDIO_CACHE = "com.mivorio.dev638528.app722231.extra.AUDIO_CACHE";
    public static final String BROADCAST_EXTRA_FILE = "com.mivorio.dev638528.app722231.extra.FILE";
    public static final String BROADCAST_EXTRA_STATUS = "com.mivorio.dev638528.app722231.extra.STATUS";
    public static final String INTENT_EXTRA_AUTOPLAY = "com.mivorio.dev638528.app722231.extra.AUTOPLAY";
    /**
     * Keys used only between this service and its helper services, such as the destination path,
     * an error message, and the downloader's accept header and rejected MIME types.
     */
    private static final String INTENT_EXTRA_TO_PATH = "com.mivorio.dev638528.app722231.extra.TO_PATH";
    private static final String INTENT_EXTRA_ERROR_MESSAGE = "com.mivorio.dev638528.app722231.extra.ERROR_MESSAGE";
    private static final String INTENT_EXTRA_ACCEPT_HEADER = "com.mivorio.dev638528.app722231.extra.ACCEPT_HEADER";
    private static final String INTENT_EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev638528.app722231.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Used by SAVE_CACHE and LOAD_CACHE when the intent has no filename or an empty one.
     */
    private static final String DEFAULT_CACHE_FILENAME = "com.mivorio.dev638528.app722231_cache.dat";

    /**
     * CANCEL is sent to FileDownloader; the other actions are the helper replies that the inner
     * receivers listen for.
     */
    private static final String DOWNLOADER_ACTION_CANCEL = "com.mivorio.dev638528.app722231.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.mivorio.dev638528.app722231.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.mivorio.dev638528.app722231.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.mivorio.dev638528.app722231.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.mivorio.dev638528.app722231.FileDownloader.broadcast.ERROR";
    private static final String SAVER_BROADCAST_SAVED = "com.mivorio.dev638528.app722231.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.mivorio.dev638528.app722231.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.mivorio.dev638528.app722231.AudioCacheSaver.broadcast.ERROR";
    private static final String LOADER_BROADCAST_LOADED = "com.mivorio.dev638528.app722231.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_CANCELLED = "com.mivorio.dev638528.app722231.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.mivorio.dev638528.app722231.AudioCacheLoader.broadcast.ERROR";

    /**
     * Handles AudioCacheLoader replies. A branch acts only when the reply's filename equals
     * loadingFile, so a reply for a load replaced by a later loadCache call is dropped. Each
     * handled outcome resets loadingFile to empty, which lets a new loadCache for the same name
     * start.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    loadedFile = filename;
                    // The loaded map replaces the current one outright; entries changed in memory
                    // since the last save are not merged into it.
                    cache = (AudioCacheMap) intent.getParcelableExtra(INTENT_EXTRA_AUDIO_CACHE);
                    // A pending request for this same file is met by this load, so it must not
                    // trigger another load after the next save.
                    if (filename.equals(pendingFile))
                        pendingFile = "";
                    // Attaches the same forwarding listener that onCreate gives the first map, so
                    // changes in the loaded map also yield STATUS_CHANGE broadcasts and reach the
                    // external listener.
                    cache.addListener(new CacheListener() {
                        @Override
                        public final void onItemChanged(String key, CacheStatus type) { broadcastStatusChange(key, type);
                            if (listener != null)
                                listener.onItemChanged(key, type);
                        }
                    });
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                    AudioCacheService.this.sendBroadcast(broadcastIntent);
                    loading = false;
                    loadingFile = "";
                }
            } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }
    /**
     * Handles AudioCacheSaver replies for the file in savingFile. Saved, cancelled and error
     * outcomes end the same way: saving state is reset and any pendingFile queued by request is
     * loaded, so a failed save does not block the switch to another file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                    AudioCacheService.this.sendBroadcast(broadcastIntent);
                    saving = false;
                    savingFile = "";
                    // Example: with a.dat loaded, request("b.dat") sets pendingFile to b.dat and
                    // saves a.dat; when SAVED for a.dat arrives, loadCache("b.dat") starts and
                    // pendingFile becomes empty.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }
    /**
     * Maps FileDownloader replies onto item statuses. Each branch needs a non-empty URI that is
     * already an entry in the current map, so a reply for a URI absent from it, for example after
     * another cache file was loaded, changes nothing and sends nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                final String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.containsItem(fromUri)) {
                        final String toPath = intent.getStringExtra(INTENT_EXTRA_TO_PATH);
                        // The DOWNLOADING broadcast repeats the URI and destination path from the
                        // downloader's reply.
                        cache.putItem(fromUri, CacheStatus.DOWNLOADING);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_DOWNLOADING);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
                        broadcastIntent.putExtra(INTENT_EXTRA_TO_PATH, toPath);
                        AudioCacheService.this.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                final String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.containsItem(fromUri)) {
                        final String toPath = intent.getStringExtra(INTENT_EXTRA_TO_PATH);
                        // Setting the downloaded flag lets a later download call without overwrite
                        // find the file and report ALREADY_IN_CACHE instead of fetching again.
                        // autoplay is read from the reply and defaults to false when absent.
                        cache.setDownloaded(fromUri, true);
                        cache.putItem(fromUri, CacheStatus.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra(INTENT_EXTRA_AUTOPLAY, false);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_DOWNLOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
                        broadcastIntent.putExtra(INTENT_EXTRA_TO_PATH, toPath);
                        broadcastIntent.putExtra(INTENT_EXTRA_AUTOPLAY, autoplay);
                        AudioCacheService.this.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                final String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled download only gets its status updated; no broadcast is sent from
                    // this branch.
                    if (cache.containsItem(fromUri)) {
                        cache.putItem(fromUri, CacheStatus.CANCELLED);
                    }
                }
            } else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                final String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.containsItem(fromUri)) {
                        cache.putItem(fromUri, CacheStatus.ERROR);
                        // A non-empty downloader message is passed on in BROADCAST_EXTRA_FILE;
                        // without one, the generic ERROR from broadcastError is sent.
                        final String errorMessage = intent.getStringExtra(INTENT_EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(BROADCAST_EXTRA_FILE, errorMessage);
                            AudioCacheService.this.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Name of the cache file whose contents are in cache. It is set only when a LOADED reply is
     * accepted and is empty until then, which makes request load directly rather than save first.
     */
    private String loadedFile = "";
    /**
     * loadingFile and savingFile name the load or save in flight and are matched against helper
     * replies; both are null until onCreate sets them to empty, and are reset to empty when a
     * matching reply arrives.
     */
    private String loadingFile;
    private String savingFile;
    /**
     * File asked for by request while another was loaded. It is loaded after the save of
     * loadedFile reports back, and cleared once a load of it starts or completes.
     */
    private String pendingFile = "";
    /**
     * loading and saving are set true when a load or save starts, and false when its reply is
     * handled or when the service is created or destroyed.
     */
    private boolean loading;
    private boolean saving;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Backing map; null after onDestroy, which is why each CacheStore method checks it and falls
     * back to a default.
     */
    private CacheStore cache;
    private final Handler handler = new Handler();
    /**
     * Single external listener that receives every item change after the STATUS_CHANGE broadcast.
     */
    private CacheListener listener;

    /**
     * onCreate keeps this map unless it is null or the shared AudioCacheMap.EMPTY instance.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap();
    }

    /**
     * Returns CacheItem.empty() once onDestroy has released the map.
     */
    @Override
    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final String getDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Stores rather than adds: a second call replaces the first listener, and passing null stops
     * forwarding.
     */
    @Override
    public final void addListener(CacheListener listener) { this.listener = listener; }

    @Override
    public final void putInt(String key, int position) {
        if (cache != null)
            cache.putInt(key, position);
    }

    @Override
    public final void putTypedInt(String key, int position, CacheStatus type) {
        if (cache != null)
            cache.putTypedInt(key, position, type);
    }

    @Override
    public final void putItem(String key, CacheStatus type) {
        if (cache != null)
            cache.putItem(key, type);
    }

    @Override
    public final void putString(String key, String value) {
        if (cache != null)
            cache.putString(key, value);
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(key, downloaded);
    }

    /**
     * Starts or skips a download for fromUri and returns true if either happened. It returns false
     * for a null or empty URI, a released map, or no network when a fetch is needed, and then
     * changes no status.
     */
    public final boolean download(final String fromUri, boolean overwrite, final boolean autoplay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, an item for which isDownloaded returns true and whose file already
            // exists is marked READY and reported as already cached, with no network use. If the
            // file is missing, execution falls through to a fresh download.
            if (!overwrite && cache.isDownloaded(fromUri)) {
                final String toPath = cache.getPath(fromUri);
                if (new File(toPath).exists()) {
                    cache.putItem(fromUri, CacheStatus.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(INTENT_EXTRA_TO_PATH, toPath);
                    broadcastIntent.putExtra(INTENT_EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(broadcastIntent);
                    return true;
                }
            }
            // The network is checked only when a fetch is needed, so an already-cached file is
            // still reported while offline.
            if (NetworkChecker.isAvailable()) {
                // QUEUED is set before the downloader starts; its replies then move the item to
                // DOWNLOADING, DOWNLOADED, CANCELLED or ERROR through FileDownloaderReceiver.
                cache.putItem(fromUri, CacheStatus.QUEUED);
                // mkdirs creates the cache directory and any missing parents, and does nothing
                // when they already exist.
                new File(cache.getDirectory()).mkdirs();
                // Stores the key the map derives for this URI as the item's string value; getPath
                // for the same URI gives the destination file.
                final String key = cache.getKey(fromUri);
                cache.putString(fromUri, key);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
                downloadIntent.putExtra(INTENT_EXTRA_TO_PATH, cache.getPath(fromUri));
                downloadIntent.putExtra(INTENT_EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(INTENT_EXTRA_AUTOPLAY, autoplay);
                downloadIntent.putExtra(INTENT_EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(INTENT_EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                // true here means only that the downloader was started; the outcome arrives
                // through FileDownloaderReceiver.
                startService(downloadIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * Generic error report whose BROADCAST_EXTRA_FILE is empty, used when no message is available.
     */
    final void broadcastError() {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(BROADCAST_EXTRA_FILE, "");
        sendBroadcast(broadcastIntent);
    }

    /**
     * Called by the forwarding listener for each item change, with the item's URI in
     * BROADCAST_EXTRA_FILE.
     */
    final void broadcastStatusChange(final String fromUri, final CacheStatus status) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The type travels as its name() string, so receivers can rebuild it with
        // CacheStatus.valueOf.
        broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(BROADCAST_EXTRA_FILE, fromUri);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public final boolean containsItem(String key) {
        return cache != null && cache.containsItem(key);
    }

    @Override
    public final boolean isDownloaded(String key) {
        return cache != null && cache.isDownloaded(key);
    }

    /**
     * Returns -1 once the map has been released.
     */
    @Override
    public final int getInt(String key) {
        return cache != null ? cache.getInt(key) : -1;
    }

    @Override
    public final CacheStatus getItemType(String key) {
        return cache != null ? cache.getItemType(key) : CacheStatus.NONE;
    }

    @Override
    public final String getStringValue(String key) {
        return cache != null ? cache.getStringValue(key) : "";
    }

    @Override
    public final String getPath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    @Override
    public final String getKey(String key) {
        return cache != null ? cache.getKey(key) : "";
    }

    /**
     * Hands the map to AudioCacheSaver as a parcelable extra and records filename in savingFile so
     * the saver receiver can match the reply. A repeat call for the file already being saved is
     * ignored until that reply clears savingFile.
     */
    final void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent saveCacheServiceIntent = new Intent(this, AudioCacheSaver.class);
            saveCacheServiceIntent.putExtra(INTENT_EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
            saveCacheServiceIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
            saving = true;
            savingFile = filename;
            startService(saveCacheServiceIntent);
        }
    }

    /**
     * Starts AudioCacheLoader for filename and records it in loadingFile for reply matching. A
     * repeat call for the file already loading is ignored. The result replaces cache without
     * saving the current map first; request is the path that saves before switching.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)) {
            Intent loadCacheServiceIntent = new Intent(this, AudioCacheLoader.class);
            loadCacheServiceIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
            loading = true;
            loadingFile = filename;
            startService(loadCacheServiceIntent);
            if (filename.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * Switches to cache file filename. With nothing loaded it loads at once. With another file
     * loaded it marks filename pending and saves the loaded file, and the saver receiver starts
     * the load when that save ends. Asking for the loaded file clears any pending switch. Example:
     * a.dat loaded, request("b.dat"), then request("a.dat") before the save ends: a.dat is saved
     * and stays loaded.
     */
    public final void request(String filename) {
        if (filename.length() > 0)
            if (loadedFile == null || loadedFile.length() == 0)
                loadCache(filename);
            else  {
                if (!filename.equals(loadedFile)) {
                    pendingFile = filename;
                    saveCache(loadedFile);
                } else
                    pendingFile = "";
            }
    }

    /**
     * Sends CANCEL for key to FileDownloader only while the item's status is DOWNLOADING; an item
     * that is QUEUED or in any other state is left alone.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            final CacheStatus status = cache.getItemType(key);
            if (status == CacheStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent(DOWNLOADER_ACTION_CANCEL, null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(INTENT_EXTRA_FROM_URI, key);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true when the delete is accepted, not when the file is gone. With no stored path
     * nothing changes. With an existing file, a FileDeleter reports through its callback. With a
     * missing file, the entry is reset at once.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        final boolean result;
        // Fails when there is no network, when the URI is null or empty, or when isDownloaded
        // returns false.
        if (cache == null || fromUri == null || fromUri.length() <= 0 || !NetworkChecker.isAvailable() || !cache.isDownloaded(fromUri))
            result = false;
        else {
            final String toPath = cache.getPath(fromUri);
            // No path is recorded, so the call counts as success and the entry is left untouched.
            if (toPath == null || toPath.length() <= 0)
                result = true;
            else
                if (new File(toPath).exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            // On success the entry becomes READY with its downloaded flag cleared,
                            // so a later download call fetches the file again.
                            if (success) {
                                cache.setDownloaded(fromUri, false);
                                cache.putItem(fromUri, CacheStatus.READY);
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_ACTION_DELETED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
                                broadcastIntent.putExtra(INTENT_EXTRA_TO_PATH, toPath);
                                AudioCacheService.this.sendBroadcast(broadcastIntent);
                            } else {
                                // Here the message goes in INTENT_EXTRA_ERROR_MESSAGE and the URI
                                // in INTENT_EXTRA_FROM_URI, where the Episode screen reads them. In
                                // the downloader error branch, BROADCAST_EXTRA_FILE carries the message.
                                final String errorMessage = getString(R.string.unable_to_delete_file, toPath);
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(INTENT_EXTRA_ERROR_MESSAGE, errorMessage);
                                broadcastIntent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
                                AudioCacheService.this.sendBroadcast(broadcastIntent);
                            }
                        }
                    }).execute(toPath);
                    // result does not depend on the outcome passed to onDeleted.
                    result = true;
                } else {
                    // The file is already absent, so the entry is reset as after a successful
                    // delete, but no DELETED broadcast is sent.
                    cache.setDownloaded(fromUri, false);
                    cache.putItem(fromUri, CacheStatus.READY);
                    result = true;
                }
        }
        return result;
    }

    /**
     * Reports a cancelled load or save, with the cache filename in INTENT_EXTRA_FILENAME.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Bound clients receive a ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Prepares the map and registers the three helper-reply receivers. Each receiver is created
     * only when its field is null. Registering the saver and loader receivers also resets their
     * in-flight state to idle.
     */
    @Override
    public void onCreate() {
        // A null map or the shared AudioCacheMap.EMPTY instance is replaced by a fresh map before
        // the listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // Forwarding listener: each item change is broadcast as STATUS_CHANGE and then passed to
        // the external listener, if one is set. The loader receiver attaches an identical one to
        // every loaded map.
        cache.addListener(new CacheListener() {
            @Override
            public final void onItemChanged(String key, CacheStatus type) { broadcastStatusChange(key, type);
                if (listener != null)
                    listener.onItemChanged(key, type);
            }
        });
        // One receiver covers all four downloader reply actions.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            downloaderFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerInternalReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
            saverFilter.addAction(SAVER_BROADCAST_CANCELLED);
            saverFilter.addAction(SAVER_BROADCAST_ERROR);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerInternalReceiver(saverReceiver, saverFilter);
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
            loaderFilter.addAction(LOADER_BROADCAST_CANCELLED);
            loaderFilter.addAction(LOADER_BROADCAST_ERROR);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerInternalReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * From API 33 the receiver is registered as not exported, so only broadcasts from this app
     * reach it; earlier versions use the two-argument overload.
     */
    private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Unregisters the helper receivers, asks for a final save of loadedFile, then releases the
     * map. Because the saver receiver is gone by then, this service never handles that save's
     * reply.
     */
    @Override
    public void onDestroy()  {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Must run before cache is set to null, since saveCache does nothing without a map; with
        // nothing loaded, loadedFile is empty and no save starts.
        saveCache(loadedFile);
        if (cache != null)
            cache.addListener(null);
        // From here on each CacheStore method returns its default value.
        cache = null;
    }

    /**
     * Dispatches on the intent's action. LOAD_CACHE loads directly rather than through request, so
     * the current map is not saved first. START_NOT_STICKY tells the system not to recreate the
     * service after killing it unless intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        final String action = intent.getAction();
        // START needs no work here; starting the service is enough to run onCreate and register
        // the receivers.
        if (action.equals(INTENT_ACTION_START)) {
        } else if (action.equals(INTENT_ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            if (filename == null || filename.length() == 0)
                filename = DEFAULT_CACHE_FILENAME;
            saveCache(filename);
        } else if (action.equals(INTENT_ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            if (filename == null || filename.length() == 0)
                filename = DEFAULT_CACHE_FILENAME;
            loadCache(filename);
        } else if (action.equals(INTENT_ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(INTENT_ACTION_DOWNLOAD)) {
            final String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(INTENT_EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(INTENT_EXTRA_AUTOPLAY, false);
            download(fromUri, overwrite, autoplay);
        } else if (action.equals(INTENT_ACTION_DELETE)) {
            final String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }
}
