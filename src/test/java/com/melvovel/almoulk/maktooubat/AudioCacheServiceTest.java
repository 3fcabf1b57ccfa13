/*
 * Checks the audio cache service through AudioHost, which starts it, binds it, runs its requests
 * and records every broadcast it sends. Each case reads the bound API and the files under the
 * app's files directory, and compares the broadcast actions, trimmed to class and name, in the
 * order they were sent. The cases cover binding, opening, loading, merging and saving cache files,
 * setting items, and dropping the oldest item once the cache passes its size.
 */
package com.melvovel.almoulk.maktooubat;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The audio cache service as Android joins it, driven by AudioHost. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static final String A = "http://127.0.0.1/a.mp3";
    static final String B = "http://127.0.0.1/b.mp3";

    AudioHost host;

    @Before
    public void setUp() throws Exception {
        host = new AudioHost();
        host.request("start");
    }

    /**
     * Writes a cache file in the same tab-separated form the service reads: URL, file name,
     * status, progress and keep, one item per line.
     */
    void write(String name, String text) throws Exception {
        Files.write(new File(host.app.getFilesDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The actions of the broadcasts so far, after their class name, and forgets them. */
    List<String> actions() throws Exception {
        host.settle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : host.broadcasts)
            actions.add(intent.getAction().replaceAll(".*\\.(\\w+\\.broadcast\\.)", "$1"));
        host.broadcasts.clear();
        return actions;
    }

    @Test
    public void startsAndAnswersABoundClient() throws Exception {
        AudioCacheApi api = host.api();
        // The bound API is the very service instance that AudioHost registered, not a copy.
        assertEquals(host.services.get(AudioCacheService.class), api);
        assertFalse(api.isCached(A));
        // A URL the cache has never seen still gives an item, as READY and not cached.
        assertEquals(CacheItem.Status.READY, api.getItem(A).status);
        assertEquals(new File(host.app.getFilesDir(), "audio_cache").getPath(), host.api().getCacheDirectory());
    }

    @Test
    public void opensACacheFileMergingTheItemsFromBefore() throws Exception {
        write("open.cache", A + "\ta.mp3\tDOWNLOADED\t100\ttrue\n");
        host.request("open:open.cache&");
        // B is set after the open request but before settle, so its QUEUED status must outlive the
        // items loaded from the file.
        host.api().setItemStatus(B, CacheItem.Status.QUEUED);
        host.settle();
        // The status change from B comes first, then the loader's LOADED, then the cache's own
        // LOADED.
        assertEquals(List.of("AudioCache.broadcast.STATUS_CHANGE", "AudioCacheLoader.broadcast.LOADED",
                "AudioCache.broadcast.LOADED"), actions());
        assertTrue(host.api().isDownloaded(A));
        // An item's path is the cache directory joined with the file name read from the cache
        // file.
        assertEquals(new File(host.api().getCacheDirectory(), "a.mp3").getPath(), host.api().getItemPath(A));
        assertEquals(CacheItem.Status.QUEUED, host.api().getItem(B).status);
        // The service's map is the same one the static registry keeps under the opened file name.
        assertEquals(host.api().cacheMap, AudioCacheService.getCache("open.cache"));
    }

    @Test
    public void aCacheFileThatIsMissingOrUnreadableIsAnError() throws Exception {
        host.request("loadcache:missing.cache");
        // A missing file is reported by the loader as FILE_NOT_FOUND, and a file it cannot parse
        // as ERROR; the cache answers ERROR in both cases.
        assertEquals(List.of("AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCache.broadcast.ERROR"), actions());
        write("bad.cache", "not a cache\n");
        host.request("loadcache:bad.cache");
        assertEquals(List.of("AudioCacheLoader.broadcast.ERROR", "AudioCache.broadcast.ERROR"), actions());
    }

    @Test
    public void savesTheCacheOnlyIfChangedWhenAsked() throws Exception {
        host.request("open:saved.cache");
        host.api().setItemKeep(A, true);
        host.api().setItemProgressAndStatus(A, 40, CacheItem.Status.CANCELLED);
        // Discards the status-change broadcasts from the setters so that only the save's
        // broadcasts are compared.
        actions();
        host.request("savecache");
        assertEquals(List.of("AudioCacheSaver.broadcast.SAVED", "AudioCache.broadcast.SAVED"), actions());
        // The item has no file name, so its second field is empty; progress 40 and keep true are
        // written as set.
        assertEquals(A + "\t\tCANCELLED\t40\ttrue\n",
                new String(Files.readAllBytes(new File(host.app.getFilesDir(), "saved.cache").toPath())));
        host.start(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class)
                .putExtra(AudioHost.EXTRA + "ONLY_IF_CHANGED", true));
        // Nothing has changed since the save, so the ONLY_IF_CHANGED request leaves no further
        // service start queued.
        assertEquals(null, shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void setsItemsAndTellsEachStatusChange() throws Exception {
        AudioCacheApi api = host.api();
        host.api().setItemStatus(A, CacheItem.Status.ERROR);
        host.api().setItemProgress(A, 7);
        api.setItemKeep(A, true);
        host.settle();
        // Only the first broadcast is checked, the one from setting ERROR, with the URL and status
        // name as extras.
        Intent change = host.broadcasts.get(0);
        assertEquals(AudioCacheService.BROADCAST_STATUS_CHANGE, change.getAction());
        assertEquals(A, change.getStringExtra(AudioHost.EXTRA + "FILE"));
        assertEquals("ERROR", change.getStringExtra(AudioHost.EXTRA + "STATUS"));
        CacheItem item = api.getItem(A);
        assertEquals(7, item.progress);
        assertTrue(item.keep);
        // An item in ERROR counts as not cached and has no path, even though keep and progress
        // were set.
        assertFalse(api.isCached(A));
        assertEquals("", api.getItemPath(A));
    }

    @Test
    public void mergesAnOlderCacheFileIntoTheCurrentAndDeletesIt() throws Exception {
        host.request("open:current.cache");
        host.api().setItemStatus(B, CacheItem.Status.DOWNLOADED);
        // B is DOWNLOADED in the current map but READY in the older file, so the assertions below
        // show that current items win and only A is added.
        write("old.cache", A + "\ta.mp3\tDOWNLOADED\t100\ttrue\n" + B + "\tb.mp3\tREADY\t0\tfalse\n");
        actions();
        host.request("merge:old.cache");
        assertEquals(List.of("AudioCacheLoader.broadcast.LOADED", "AudioCache.broadcast.LOADED"), actions());
        assertTrue(host.api().isDownloaded(A));
        assertTrue(host.api().isDownloaded(B));
        assertEquals(host.api().cacheMap, AudioCacheService.getCache("current.cache"));
        assertEquals(null, AudioCacheService.getCache("old.cache"));
        assertFalse(new File(host.app.getFilesDir(), "old.cache").exists());
        // After the merge the older file is gone from disk and from the registry, and is recorded
        // as not found.
        assertTrue(AudioCacheService.isNotFound(host.app, "old.cache"));
    }

    @Test
    public void pastItsSizeTheCacheDropsItsOldestItemNotKeptAndDeletesItsFile() throws Exception {
        write("full.cache", A + "\ta.mp3\tDOWNLOADED\t100\tfalse\n" + B + "\tb.mp3\tDOWNLOADED\t100\ttrue\n");
        host.request("open:full.cache");
        // A real file is created at A's path so its deletion can be observed when A is dropped.
        File a = new File(host.api().getItemPath(A));
        a.getParentFile().mkdirs();
        a.createNewFile();
        // With A and B already loaded, the loop fills the cache to exactly getMaxSize() items; for
        // a size of 10 it adds 8 URLs, and the next URL makes 11.
        for (int i = 2; i < AudioCacheService.getMaxSize(); i++)
            host.api().setItemStatus("http://127.0.0.1/" + i, CacheItem.Status.READY);
        assertTrue(host.api().isCached(A));
        actions();
        // One item past the size drops A, the oldest not kept; B is kept, and A's file is deleted.
        host.api().setItemStatus("http://127.0.0.1/new.mp3", CacheItem.Status.READY);
        host.settle();
        assertFalse(host.api().isCached(A));
        assertTrue(host.api().isCached(B));
        assertFalse(a.exists());
        assertEquals(List.of("AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DELETED"), actions());
    }
}
