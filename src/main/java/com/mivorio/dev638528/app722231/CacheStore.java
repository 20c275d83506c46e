package com.mivorio.dev638528.app722231;

/**
 * Every accessor takes a path string. Listeners added with addListener implement CacheListener.
 */
public interface CacheStore {

    CacheItem getItem(final String path);

    CacheItem.CacheStatus getItemType(final String path);

    boolean containsItem(final String path);

    void putInt(final String path, final int count);

    void putTypedInt(final String path, final int count, final CacheItem.CacheStatus typeTemplate);

    void putItem(final String path, final CacheItem.CacheStatus type);
    
    boolean isDownloaded(final String path);

    int getInt(final String path);

    void putString(final String path, final String value);

    String getStringValue(final String path);

    void setDownloaded(final String path, final boolean downloaded);

    String getPath(final String hashValue);

    String getKey(final String path);

    String getName();
    
    public static interface CacheListener {
        /**
         * Gets the item as a string together with a CacheStatus as op.
         */
        void onItemChanged (final String item, final CacheItem.CacheStatus op);
    }
    
    void addListener (final CacheListener listener);

}
