/*
 * Contract for a cache keyed by path that keeps ints, strings, a CacheItem.CacheStatus and a
 * downloaded flag for each path, and reports changes to CacheListener objects registered through
 * addListener.
 */
package com.mivorio.dev638528.app722231;

public interface CacheStore {

    CacheItem getItem(final String path);

    CacheItem.CacheStatus getItemType(final String path);

    boolean containsItem(final String path);

    void putInt(final String path, final int position);

    /**
     * Stores an int and a status for the path in one call, unlike putInt.
     */
    void putTypedInt(final String path, final int position, final CacheItem.CacheStatus status);

    void putItem(final String path, final CacheItem.CacheStatus type);
    
    boolean isDownloaded(final String path);

    int getInt(final String path);

    void putString(final String path, final String value);

    String getStringValue(final String path);

    void setDownloaded(final String path, final boolean downloaded);

    /**
     * Takes a URI, while the other lookups take a path.
     */
    String getPath(final String uri);

    String getKey(final String path);

    String getDirectory();
    
    public static interface CacheListener {
        /**
         * Gets the item's URI together with its CacheStatus.
         */
        void onItemChanged (final String uri, final CacheItem.CacheStatus status);
    }
    
    void addListener (final CacheListener listener);

}
