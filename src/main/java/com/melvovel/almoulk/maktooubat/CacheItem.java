/*
 * A mutable record that AudioCacheMap creates for each url and changes in place through its public
 * fields.
 */
package com.melvovel.almoulk.maktooubat;

/**
 * One url of the audio cache: the name of its file in the cache directory, its status, its
 * download progress and whether it is kept when the cache outgrows its size.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String url;
    /**
     * Stays empty until a file is assigned; isCached and getItemPath depend on it.
     */
    public String fileName = "";
    public Status status = Status.READY;
    public int progress;
    public boolean keep;

    public CacheItem(String url) {
        this.url = url;
    }

    /**
     * The item answered for a url that the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
