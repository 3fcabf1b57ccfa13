/*
 * Tests the playlist manager by sending request words through a fresh AudioHost and checking the
 * recorded broadcasts, the saved status, the current playlist and the files in the app's files
 * folder. setUp builds the host, which clears earlier statics, and then writes my.playlist stamped
 * with the current time, so each test starts with one recent playlist file and nothing loaded.
 * last() reduces the newest broadcast to the part of its action after the last dot plus its status
 * or playlist id, which most assertions compare.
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
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The playlist manager's intents, delivered as Android does by AudioHost. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Format template whose %d takes the timestamp; two sections each hold one subsection with one
     * track, and the tests read back the state line as track 1 at position 1500.
     */
    static final String PLAYLIST = "id\tP1\nroot\t/sdcard/Audio\ntimestamp\t%d\nstate\t0\t0\t1\t1500\n"
            + "section\nsubsection\ntrack\tintro.mp3\tIntro\tOpening words\tspeech\n"
            + "section\nsubsection\ntrack\tpart1.mp3\tPart 1\tThe story\tspeech\n";

    AudioHost host;

    @Before
    public void setUp() throws Exception {
        host = new AudioHost();
        // Stamped now, so the file is within the age a loadrecent accepts.
        write("my.playlist", System.currentTimeMillis());
    }

    void write(String name, long timestamp) throws Exception {
        Files.write(new File(host.app.getFilesDir(), name).toPath(),
                String.format(PLAYLIST, timestamp).getBytes(StandardCharsets.UTF_8));
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(host.app.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    /** The last broadcast's action (after the manager's prefix) and status or playlist extra. */
    String last() {
        // Fails with an index error if no broadcast has been recorded yet.
        Intent intent = host.broadcasts.get(host.broadcasts.size() - 1);
        // STATUS wins when present; otherwise PLAYLIST_ID is read, which gives "null" for a
        // broadcast with neither, as in "PLAYLIST_SAVED null".
        String extra = intent.hasExtra(AudioHost.PLAYLIST_EXTRA + "STATUS") ? "STATUS" : "PLAYLIST_ID";
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
                + intent.getStringExtra(AudioHost.PLAYLIST_EXTRA + extra);
    }

    @Test
    public void loadsAPlaylistFile() throws Exception {
        host.request("load:my.playlist");
        assertEquals("PLAYLIST_LOADED P1", last());
        // The first broadcast of a load carries the file name that was asked for.
        assertEquals("my.playlist", host.broadcasts.get(0).getStringExtra(AudioHost.PLAYLIST_EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertSame(playlist, AudioService.playlist);
        assertEquals("/sdcard/Audio", playlist.rootDir);
        // Sections are indexed by section, then subsection, then track.
        assertEquals("part1.mp3", playlist.sections.get(1).get(0).get(0).file);
        assertEquals(1500, playlist.currentPosition);
    }

    @Test
    public void aLoadThatFailsSaysWhy() throws Exception {
        host.request("load:missing.playlist");
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());
        // "load:" passes an empty name, which is reported as an error broadcast rather than as a
        // playlist that was not loaded.
        host.request("load:");
        assertEquals("ERROR ERROR_LOADING", last());
        // A track line before any section makes the file unreadable as a playlist.
        Files.write(new File(host.app.getFilesDir(), "bad.playlist").toPath(), "track\tno section\n".getBytes());
        host.request("load:bad.playlist");
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", last());
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void withoutMaxAgeALoadRefusesAPlaylistOlderThanADayOrFromTheFuture() throws Exception {
        // 90,000,000 ms is 25 hours, just past one day.
        write("old.playlist", System.currentTimeMillis() - 90_000_000L);
        host.request("loadrecent:old.playlist");
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());
        // One minute ahead is enough to count as from the future.
        write("future.playlist", System.currentTimeMillis() + 60_000L);
        host.request("loadrecent:future.playlist");
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());
        // The same old file loads through createLoadIntent, so the age check applies only to the
        // hand-built LOAD.
        host.request("load:old.playlist");
        assertEquals("PLAYLIST_LOADED P1", last());
    }

    @Test
    public void expandsTheCurrentPlaylistKeepingItsIdAndSessionAndSavesIt() throws Exception {
        host.request("load:my.playlist");
        host.request("expand:expanded.playlist");
        List<Intent> b = host.broadcasts;
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, b.get(b.size() - 2).getAction());
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_SAVED, b.get(b.size() - 1).getAction());
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        assertEquals("P1", expanded.playlistId);
        assertEquals("/sdcard/Audio", expanded.rootDir);
        assertEquals(1, expanded.currentTrack);
        assertEquals(1500, expanded.currentPosition);
        // After expanding, the first subsection holds three tracks; the resource arrays supply the
        // one titled Chapter 2.
        assertEquals(3, expanded.sections.get(0).get(0).size());
        assertEquals("Chapter 2", expanded.sections.get(0).get(0).get(2).title);
        assertTrue(read("expanded.playlist").contains("track\tchapter2.mp3\tChapter 2\tThe second chapter\tmusic\n"));
    }

    @Test
    public void expandWithoutAPlaylistIsAnError() throws Exception {
        host.request("expand");
        assertEquals("ERROR ERROR_EXPANDING", last());
    }

    @Test
    public void aSavedPlaylistLoadsBackEqual() throws Exception {
        host.request("load:my.playlist");
        host.request("save:copy.playlist");
        // A saved broadcast has neither a status nor an id, so last() shows null.
        assertEquals("PLAYLIST_SAVED null", last());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(host.app));
        host.request("loadrecent:copy.playlist");
        assertEquals("PLAYLIST_LOADED P1", last());
        host.request("save:again.playlist");
        // The timestamp line is removed before comparing, because each save writes the time of
        // saving.
        String noTimestamp = "timestamp\t\\d+\n";
        assertEquals(read("my.playlist").replaceFirst(noTimestamp, ""), read("again.playlist").replaceFirst(noTimestamp, ""));
    }

    @Test
    public void saveWithoutAPlaylistOrANameIsAnError() throws Exception {
        host.request("save:copy.playlist");
        assertEquals("ERROR ERROR_SAVING", last());
        host.request("load:my.playlist");
        host.request("save:");
        assertEquals("ERROR ERROR_SAVING", last());
        // Neither failed save may leave a file behind.
        assertFalse(new File(host.app.getFilesDir(), "copy.playlist").exists());
    }

    @Test
    public void aCancelEndsTheLoadAndTheExpansionOfTheManager() throws Exception {
        host.request("load:my.playlist");
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        // After a cancel, later load and expand requests are answered as cancelled instead of
        // being carried out.
        host.request("cancel");
        host.request("load:my.playlist");
        assertEquals("ERROR CANCELLED_LOADING", last());
        host.request("expand");
        assertEquals("ERROR CANCELLED_EXPANDING", last());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(host.app));
        // The cancelled requests leave the playlist loaded earlier in place.
        assertSame(loaded, PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void otherComponentsReadTheSavedStatus() throws Exception {
        host.request("load:my.playlist");
        // Ends the manager so that the status checks below read only what was stored in shared
        // preferences.
        host.services.remove(PlaylistManager.class).onDestroy();
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));
        assertFalse(PlaylistManager.isLoading(host.app));
        // Writes EXPANDING straight into the manager's preferences; that one stored value makes
        // all three checks below true.
        host.app.getSharedPreferences("com.melvovel.almoulk.maktooubat.Audio602431.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isExpanding(host.app));
        assertTrue(PlaylistManager.isLoading(host.app));
        assertTrue(PlaylistManager.isSaving(host.app));
    }
}
