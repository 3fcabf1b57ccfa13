/*
 * Keeps the per-url state of cached audio in insertion order and bounds its size by evicting the
 * oldest items that are not kept, whose files FileDeleteTask removes off the main thread. Every
 * setter goes through item, which creates a missing entry and trims at once. Every access holds
 * the map's own lock. read and write turn the map into tab-separated lines and back, the format
 * that the loader, saver and updater services persist.
 */
package com.melvovel.almoulk.maktooubat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The items of one cache file, keyed by url, oldest first. It holds at most maxSize items: past
 * that the oldest items that are not kept are dropped, their files deleted in the background.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteFinished(String key, String path, boolean deleted);
    }

    /**
     * With maxSize 0, any item added that is not kept is trimmed at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Where the cached files go, set by AudioCacheService when it is created.
     */
    static String directory = "";

    /**
     * Called from setStatus while the map's lock is held.
     */
    AudioCacheApi.StatusListener statusListener;
    /**
     * Read only when a delete task finishes, on the main thread, so a listener set after the trim
     * still hears of it.
     */
    DeleteListener deleteListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the static directory, the same for every map.
     */
    public String getDirectory() {
        return directory;
    }

    public synchronized boolean isCached(String url) {
        // A url counts as cached only once it has a file name; one known only by its status or
        // progress does not.
        return items.containsKey(url) && !items.get(url).fileName.isEmpty();
    }

    public synchronized boolean isDownloaded(String url) {
        return items.containsKey(url) && items.get(url).status == CacheItem.Status.DOWNLOADED;
    }

    public synchronized CacheItem getItem(String url) {
        // An unknown url gets a new blank item on each call, not null. The blank item is not
        // stored, so changes made to it are lost.
        return items.containsKey(url) ? items.get(url) : CacheItem.empty();
    }

    public synchronized String getItemFileName(String url) {
        return getItem(url).fileName;
    }

    public synchronized String getItemPath(String url) {
        // Empty when the url is not cached. Otherwise the name is joined to directory: directory
        // /data/x and name ab12_song.mp3 give /data/x/ab12_song.mp3.
        return isCached(url) ? new File(directory, getItemFileName(url)).getPath() : "";
    }

    /**
     * A name for the url's file that no other url gets: its hash, then its last segment.
     */
    public String makeFileName(String url) {
        String last = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // toHexString prints a negative hash in its unsigned form, so the name never starts with a
        // minus sign.
        return Integer.toHexString(url.hashCode()) + "_" + last;
    }

    public synchronized void setFileName(String url, String fileName) {
        // Like the other setters, this creates the item if it is absent, which can trim older
        // items.
        item(url).fileName = fileName;
    }

    public synchronized void setKeep(String url, boolean keep) {
        item(url).keep = keep;
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public synchronized void setStatus(String url, CacheItem.Status status) {
        item(url).status = status;
        if (statusListener != null) {
            // The listener runs synchronously, inside this lock.
            statusListener.onStatusChanged(url, status);
        }
    }

    public synchronized void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
        setProgress(url, progress);
        setStatus(url, status);
    }

    /**
     * Folds the items of a newer map into this older one: an item of a url that both hold is
     * replaced by the newer one, the others are added after this map's own.
     */
    public synchronized void mergeToOlder(AudioCacheMap newer) {
        synchronized (newer) {
            // Holds this map's lock first, then newer's. putAll keeps a replaced url at its old
            // position, so for trimming it counts as old as this map has it.
            items.putAll(newer.items);
        }
        // One trim after the whole merge enforces maxSize on the combined items.
        trim();
    }

    /**
     * Reads what write wrote: one item a line, its url, file name, status, progress and keep
     * separated by tabs.
     */
    synchronized void read(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            // The -1 limit keeps trailing empty fields, so an item with an empty file name still
            // splits into five.
            String[] f = line.split("\t", -1);
            if (f.length != 5) {
                throw new IOException("Unreadable cache line: " + line);
            }
            // A url that appears twice keeps the position of its first line and the fields of its
            // last. Because item trims as lines arrive, a file with more lines than maxSize loses
            // its oldest unkept items.
            CacheItem item = item(f[0]);
            item.fileName = f[1];
            // Bad text makes valueOf or parseInt throw a RuntimeException, not an IOException.
            item.status = CacheItem.Status.valueOf(f[2]);
            item.progress = Integer.parseInt(f[3]);
            item.keep = Boolean.parseBoolean(f[4]);
        }
    }

    synchronized void write(Writer out) throws IOException {
        for (CacheItem item : items.values()) {
            // No field may hold a tab or a newline, or read will not get five fields back.
            out.write(item.url + "\t" + item.fileName + "\t" + item.status.name() + "\t" + item.progress + "\t" + item.keep + "\n");
        }
    }

    /**
     * Apart from mergeToOlder, this is the only place the map grows, so the trim belongs here.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
            trim();
        }
        return item;
    }

    private void trim() {
        ArrayList<CacheItem> dropped = new ArrayList<>();
        // Example with maxSize 2, items A, B (kept) and C, then D added: A is removed (size 3), B
        // is skipped, C is removed (size 2), and the loop stops before D. Kept items are never
        // removed, so the map can stay above maxSize.
        for (Iterator<CacheItem> it = items.values().iterator(); it.hasNext() && items.size() > maxSize; ) {
            CacheItem item = it.next();
            if (!item.keep) {
                it.remove();
                dropped.add(item);
            }
        }
        for (CacheItem item : dropped) {
            final String key = item.url;
            final String path = new File(directory, item.fileName).getPath();
            // Items without a file name, or whose file is already gone, are dropped without a
            // delete task or a callback.
            if (!item.fileName.isEmpty() && new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteFinished(boolean deleted) {
                        // Runs on the main thread when the delete task reports.
                        if (deleteListener != null) {
                            deleteListener.onDeleteFinished(key, path, deleted);
                        }
                    }
                }).execute(path);
            }
        }
    }
}
