/*
 * Holds per-URI cache entries in insertion order and provides three encodings of them: the
 * DataOutputStream format used by the saver and loader, a Parcel form for intents, and an
 * MD5-based file name for each download. Writers go through itemFor, which creates an entry on
 * first use, and then notify the single listener. Readers go through getItem, which never adds an
 * entry, so containsItem is true only after some put. The directory is looked up from a shared
 * Context on every call rather than stored.
 */
package com.mivorio.dev638528.app722231;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: each episode URI maps to its CacheItem. Every put tells the listener the URI
 * and the item's status. The flag set by setDownloaded is "the file is downloaded"; isDownloaded
 * answers it.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * The downloads go to this folder of the app's private files directory: private storage
     * needs no permission, the services can create it, and it is not cleared like the cache dir.
     */
    private static final String DIRECTORY_NAME = "audio_cache";

    /**
     * A LinkedHashMap, so write and writeToParcel emit entries in insertion order and a round trip
     * preserves it.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * At most one; puts made while none is set are not reported.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Creates and stores an empty item on first write, so every put method mutates an item that is
     * in the map.
     */
    private CacheItem itemFor(final String path) {
        CacheItem item = items.get(path);
        if (item == null) {
            item = CacheItem.empty();
            items.put(path, item);
        }
        return item;
    }

    private void notifyChanged(final String path) {
        // items.get cannot return null here, because every caller has just run itemFor on the same
        // path.
        if (listener != null)
            listener.onItemChanged(path, items.get(path).status);
    }

    @Override
    public CacheItem getItem(final String path) {
        final CacheItem item = items.get(path);
        // A missing path gets a fresh empty item that is not stored, so reads leave the map
        // unchanged.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public CacheItem.CacheStatus getItemType(final String path) {
        return getItem(path).status;
    }

    @Override
    public boolean containsItem(final String path) {
        return items.containsKey(path);
    }

    @Override
    public void putInt(final String path, final int position) {
        // putInt leaves the status alone; putTypedInt sets both with a single notification.
        itemFor(path).intValue = position;
        notifyChanged(path);
    }

    @Override
    public void putTypedInt(final String path, final int position, final CacheItem.CacheStatus status) {
        final CacheItem item = itemFor(path);
        item.intValue = position;
        item.status = status;
        notifyChanged(path);
    }

    @Override
    public void putItem(final String path, final CacheItem.CacheStatus type) {
        itemFor(path).status = type;
        notifyChanged(path);
    }

    /**
     * Whether the episode's file is downloaded (the flag set by setDownloaded).
     */
    @Override
    public boolean isDownloaded(final String path) {
        return getItem(path).booleanValue;
    }

    @Override
    public int getInt(final String path) {
        return getItem(path).intValue;
    }

    @Override
    public void putString(final String path, final String value) {
        itemFor(path).stringValue = value;
        notifyChanged(path);
    }

    @Override
    public String getStringValue(final String path) {
        return getItem(path).stringValue;
    }

    @Override
    public void setDownloaded(final String path, final boolean downloaded) {
        itemFor(path).booleanValue = downloaded;
        notifyChanged(path);
    }

    /**
     * The full path of the URI's cached file.
     */
    @Override
    public String getPath(final String uri) {
        return new File(getDirectory(), getKey(uri)).getPath();
    }

    /**
     * The cached file's name: the hex MD5 of the URI.
     */
    @Override
    public String getKey(final String path) {
        try {
            // The URI's UTF-8 bytes hash to 16 bytes, so the key is always 32 lowercase hex
            // characters.
            final byte[] digest = MessageDigest.getInstance("MD5").digest(path.getBytes("UTF-8"));
            final StringBuilder key = new StringBuilder();
            for (final byte b : digest)
                key.append(String.format("%02x", b & 0xff));
            return key.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // Every Java platform must provide MD5 and UTF-8, so these checked exceptions are
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The cache directory. No Context exists when a map is made (the service's constructor, a
     * parcel), so it is read from the application Context that MivorioApplication gave
     * NetworkChecker.
     */
    @Override
    public String getDirectory() {
        final Context context = NetworkChecker.getContext();
        return new File(context.getFilesDir(), DIRECTORY_NAME).getPath();
    }

    /**
     * Only one listener is held; null removes it.
     */
    @Override
    public void addListener(final CacheListener listener) {
        this.listener = listener;
    }

    void write(final DataOutputStream out) throws IOException {
        // Format: the entry count, then for each entry its key, status name, int, string and
        // boolean; read must follow exactly this order.
        out.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // The status is stored by enum name, so renaming a constant makes older files fail to
            // read.
            out.writeUTF(item.status.name());
            out.writeInt(item.intValue);
            out.writeUTF(item.stringValue);
            out.writeBoolean(item.booleanValue);
        }
    }

    static AudioCacheMap read(final DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        // A count of 0 or less gives an empty map.
        for (int i = in.readInt(); i > 0; i--) {
            final String path = in.readUTF();
            // Arguments are evaluated left to right, matching write's order; an unknown status
            // name throws IllegalArgumentException, which AudioCacheLoader reports as ERROR.
            map.items.put(path, new CacheItem(CacheItem.CacheStatus.valueOf(in.readUTF()),
                    in.readInt(), in.readUTF(), in.readBoolean()));
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Same field order as write, but the boolean is stored as an int, 1 or 0.
        dest.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.intValue);
            dest.writeString(item.stringValue);
            dest.writeInt(item.booleanValue ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel source) {
            // Built without a listener, since the parcel carries only the entries.
            final AudioCacheMap map = new AudioCacheMap();
            for (int i = source.readInt(); i > 0; i--) {
                final String path = source.readString();
                map.items.put(path, new CacheItem(CacheItem.CacheStatus.valueOf(source.readString()),
                        source.readInt(), source.readString(), source.readInt() != 0));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
