/*
 * Declares the per-url queries and updates that can be made on cached audio, plus a listener that
 * is told of every status change.
 */
package com.melvovel.almoulk.maktooubat;

/**
 * What a bound client can ask of the audio cache; AudioCacheService implements it.
 */
public interface AudioCacheApi {

    interface StatusListener {
        /**
         * AudioCacheMap.setStatus passes the item's url here, not a file path.
         */
        void onStatusChanged(String path, CacheItem.Status status);
    }

    boolean isCached(String url);

    boolean downloadFile(String url);

    boolean deleteCachedFile(String url);

    CacheItem getItem(String url);

    boolean isDownloaded(String url);

    void setItemKeep(String key, boolean keep);

    String getItemPath(String url);

    String getItemFileName(String url);
}
