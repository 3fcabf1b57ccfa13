package com.melvovel.almoulk.maktooubat;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloads into the cache from a server on 127.0.0.1, and deletes, driven by AudioHost. */
@RunWith(RobolectricTestRunner.class)
public class AudioDownloadTest {

    /**
     * Filled from Random(1) in setUp, so every run serves the same bytes and a download can be
     * compared byte for byte.
     */
    final byte[] song = new byte[200_000];
    /**
     * Incremented on the server's threads and read on the test thread; it counts every request,
     * successful or not.
     */
    volatile int hits;
    HttpServer server;
    String url;
    AudioHost host;

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(song);
        // Port 0 lets the system pick a free port, read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits++;
            String path = exchange.getRequestURI().getPath();
            boolean ok = path.endsWith(".mp3") && "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : song;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(ok || path.endsWith(".html") ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        host = new AudioHost();
        host.request("start");
        host.request("open:downloads.cache");
        // Forgets the broadcasts from starting and opening so each case sees only its own.
        host.broadcasts.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The actions of the broadcasts so far, after their class name, and forgets them. */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : host.broadcasts)
            actions.add(intent.getAction().replaceAll(".*\\.(\\w+\\.broadcast\\.)|.*\\.", "$1"));
        host.broadcasts.clear();
        return actions;
    }

    /** The last broadcast of the service's ERROR. */
    Intent lastError() {
        Intent error = null;
        for (Intent intent : host.broadcasts)
            error = AudioCacheService.BROADCAST_ERROR.equals(intent.getAction()) ? intent : error;
        return error;
    }

    @Test
    public void downloadsAUrlIntoTheCache() throws Exception {
        host.request("download:" + url + ":autoplay");
        List<String> actions = actions();
        // At least one PROGRESS is required; the rest are dropped because their count depends on
        // how the body is read.
        assertTrue(actions.remove("FileDownloader.broadcast.PROGRESS"));
        actions.removeIf("FileDownloader.broadcast.PROGRESS"::equals);
        assertEquals(List.of("AudioCache.broadcast.STATUS_CHANGE", "FileDownloader.broadcast.DOWNLOADING",
                "FileDownloader.broadcast.DOWNLOADED",
                "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADING",
                "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADED", "AUTOPLAY",
                "AudioCacheSaver.broadcast.SAVED", "AudioCache.broadcast.SAVED"), actions);
        AudioCacheService service = host.api();
        assertTrue(service.isDownloaded(url));
        // A downloaded item is marked to keep, and the foreground state is stopped once the
        // download ends.
        assertTrue(service.getItem(url).keep);
        assertArrayEquals(song, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The cache file is saved after the download, with the URL, its file name and DOWNLOADED
        // on the first line.
        assertTrue(new String(Files.readAllBytes(new File(host.app.getFilesDir(), "downloads.cache").toPath()))
                .startsWith(url + "\t" + service.getItemFileName(url) + "\tDOWNLOADED"));
    }

    @Test
    public void aCachedUrlIsFetchedAgainOnlyWithOverwrite() throws Exception {
        host.request("download:" + url);
        host.broadcasts.clear();
        host.request("download:" + url);
        // The second request finds the item cached and does not reach the server, so hits stays at
        // 1 until overwrite forces a second fetch.
        assertEquals(List.of("AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.ALREADY_IN_CACHE"), actions());
        assertEquals(1, hits);
        host.request("download:" + url + ":overwrite");
        assertEquals(2, hits);
        assertTrue(actions().contains("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(shadowOf(host.api()).isForegroundStopped());
    }

    @Test
    public void offlineNothingIsQueued() throws Exception {
        // With no active network, downloadFile returns false and no service start is queued.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(host.api().downloadFile(url));
        assertEquals(null, shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aRefusedTypeOrAServerErrorIsAnErrorWithItsMessage() throws Exception {
        String page = url.replace("song.mp3", "page.html");
        host.request("download:" + page);
        assertEquals(CacheItem.Status.ERROR, host.api().getItem(page).status);
        // The .html page is fetched with a 200 but refused for its content type; the .wav path
        // gets the server's 500, and neither leaves a file behind.
        assertEquals("Unacceptable type text/html; charset=utf-8", lastError().getStringExtra(AudioHost.EXTRA + "ERROR_MESSAGE"));
        String broken = url.replace("song.mp3", "broken.wav");
        host.request("download:" + broken);
        assertEquals(CacheItem.Status.ERROR, host.api().getItem(broken).status);
        assertEquals("HTTP 500 Internal Server Error", lastError().getStringExtra(AudioHost.EXTRA + "ERROR_MESSAGE"));
        assertFalse(new File(host.api().getItemPath(broken)).exists());
    }

    @Test
    public void aDownloadThatEndsAfterTheCacheFileChangedIsWrittenIntoItsOwnFile() throws Exception {
        host.request("download:" + url + "&");
        // The download is still running when another cache file is opened, so it finishes into
        // downloads.cache and is saved there by the updater rather than into other.cache.
        host.request("open:other.cache");
        List<String> actions = actions();
        assertTrue(actions.toString(), actions.containsAll(List.of("AudioCacheUpdater.broadcast.SAVED", "AudioCache.broadcast.DOWNLOADED")));
        assertFalse(host.api().isCached(url));
        AudioCacheMap requested = AudioCacheService.getCache("downloads.cache");
        assertEquals(CacheItem.Status.DOWNLOADED, requested.getItem(url).status);
        assertTrue(new String(Files.readAllBytes(new File(host.app.getFilesDir(), "downloads.cache").toPath()))
                .startsWith(url + "\t" + requested.getItemFileName(url) + "\tDOWNLOADED\t0\ttrue"));
    }

    @Test
    public void deletesACachedFile() throws Exception {
        host.request("download:" + url);
        File file = new File(host.api().getItemPath(url));
        host.broadcasts.clear();
        host.request("delete:" + url);
        assertEquals(List.of("AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DELETED"), actions());
        assertFalse(file.exists());
        // Deleting removes the file and resets the item to READY, not kept.
        assertEquals(CacheItem.Status.READY, host.api().getItem(url).status);
        assertFalse(host.api().getItem(url).keep);
    }

    @Test
    public void aFileThatCannotBeDeletedIsAnErrorAndAMissingOneIsOnlyReset() throws Exception {
        host.request("download:" + url);
        File file = new File(host.api().getItemPath(url));
        file.delete();
        // A non-empty directory now sits at the item's path, so deleting it fails with an error
        // and the item stays kept.
        new File(file, "inside").mkdirs();
        host.broadcasts.clear();
        host.request("delete:" + url);
        assertEquals("Unable to delete " + file.getPath(), lastError().getStringExtra(AudioHost.EXTRA + "ERROR_MESSAGE"));
        assertTrue(host.api().getItem(url).keep);
        host.broadcasts.clear();
        new File(file, "inside").delete();
        file.delete();
        host.request("delete:" + url);
        // Once the path is empty the delete only resets the item, with a status change but no
        // DELETED broadcast.
        assertEquals(List.of("AudioCache.broadcast.STATUS_CHANGE"), actions());
        assertFalse(host.api().getItem(url).keep);
    }
}
