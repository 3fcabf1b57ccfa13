/*
 * Holds a three-level playlist of sections, subsections and tracks with a listening position, and
 * the two ways one is built off the main thread. PlaylistLoader reads or writes a text file, and
 * PlaylistExpander makes a one-section playlist from string arrays. Either one fills a
 * PlaylistLoader whose fields the Playlist constructor then takes over. Both have a volatile state
 * that another thread can set to CANCELLED, and they check it between steps so a cancelled build
 * stops early.
 */
package com.melvovel.almoulk.maktooubat;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Sections of subsections of tracks, each track a file under rootDir, with where the listener
 * is: the current section, subsection, track and position in it.
 */
public class Playlist {

    /**
     * Immutable once built; its fields are stored exactly as given.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    final String playlistId;
    final String rootDir;
    /**
     * Indexed as sections.get(section).get(subsection).get(track). The current* fields are indexes
     * into it and are not checked against its sizes.
     */
    final ArrayList<ArrayList<ArrayList<Track>>> sections;
    int currentSection;
    int currentSubSection;
    int currentTrack;
    long currentPosition;

    /**
     * Takes the loader's sections list by reference, so the loader and the playlist share one
     * list.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        playlistId = loader.playlistId;
        rootDir = loader.rootDir;
        sections = loader.sections;
        currentSection = loader.currentSection;
        currentSubSection = loader.currentSubSection;
        currentTrack = loader.currentTrack;
        currentPosition = loader.currentPosition;
    }

    /**
     * Reads and writes a playlist file in the app's files folder. The file is plain text, one
     * entry a line, its fields separated by tabs:
     * <pre>
     * id        PLAYLIST_ID
     * root      ROOT_DIR
     * timestamp MILLISECONDS_SINCE_1970
     * state     SECTION SUBSECTION TRACK POSITION
     * section
     * subsection
     * track     FILE TITLE DESCRIPTION TYPE
     * </pre>
     * A section holds the subsections after it, a subsection the tracks after it. Blank lines and
     * lines that start with # are skipped.
     */
    public static class PlaylistLoader {

        enum LoadState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Volatile because another thread sets CANCELLED while load runs.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * Stays 0 until a file with a timestamp line is loaded or save runs.
         */
        long timestamp;
        String playlistId = "";
        String rootDir = "";
        ArrayList<ArrayList<ArrayList<Track>>> sections = new ArrayList<>();
        int currentSection;
        int currentSubSection;
        int currentTrack;
        long currentPosition;

        public PlaylistLoader() {
        }

        /**
         * Shares the playlist's sections list so the playlist can be saved; timestamp stays 0
         * until save sets it.
         */
        public PlaylistLoader(Playlist playlist) {
            playlistId = playlist.playlistId;
            rootDir = playlist.rootDir;
            sections = playlist.sections;
            currentSection = playlist.currentSection;
            currentSubSection = playlist.currentSubSection;
            currentTrack = playlist.currentTrack;
            currentPosition = playlist.currentPosition;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for one it cannot read.
         * A cancel stops it between two lines.
         */
        void load(Context context, String filename) throws IOException {
            // RUNNING replaces any earlier state, including a CANCELLED set before load began.
            state = LoadState.RUNNING;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                // The cancel check comes after each line is read. A cancelled load returns
                // normally with what it has read so far and state CANCELLED.
                while ((line = in.readLine()) != null && !isCancelled()) {
                    // The -1 limit keeps trailing empty fields, so a track with an empty type
                    // still has five.
                    String[] f = line.split("\t", -1);
                    // A keyword line with too few fields, or a subsection or track before any
                    // section, throws an index exception, which is turned into an IOException
                    // below.
                    if ("id".equals(f[0])) {
                        playlistId = f[1];
                    } else if ("root".equals(f[0])) {
                        rootDir = f[1];
                    } else if ("timestamp".equals(f[0])) {
                        timestamp = Long.parseLong(f[1]);
                    } else if ("state".equals(f[0])) {
                        currentSection = Integer.parseInt(f[1]);
                        currentSubSection = Integer.parseInt(f[2]);
                        currentTrack = Integer.parseInt(f[3]);
                        currentPosition = Long.parseLong(f[4]);
                    } else if ("section".equals(f[0])) {
                        // Sections are appended to what is already there, so each load needs a
                        // fresh loader; the manager makes one per load.
                        sections.add(new ArrayList<>());
                    } else if ("subsection".equals(f[0])) {
                        sections.get(sections.size() - 1).add(new ArrayList<>());
                    } else if ("track".equals(f[0])) {
                        ArrayList<ArrayList<Track>> section = sections.get(sections.size() - 1);
                        section.get(section.size() - 1).add(new Track(f[1], f[2], f[3], f[4]));
                    } else if (!line.trim().isEmpty() && !line.startsWith("#")) {
                        throw new IOException("Unreadable playlist line: " + line);
                    }
                }
            } catch (IOException e) {
                // FileNotFoundException passes through here unchanged, so callers can still tell a
                // missing file from a bad one.
                state = LoadState.FAILED;
                throw e;
            } catch (RuntimeException e) {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
            // FINISHED is set only when no cancel came, so a cancel during the last line stays
            // visible.
            if (!isCancelled())
                state = LoadState.FINISHED;
        }

        /**
         * Writes the playlist, stamped with the time of saving, in the format that load reads.
         */
        void save(Context context, String filename) throws IOException {
            // Set before writing, so the file carries the save time, from which a later load
            // measures age.
            timestamp = System.currentTimeMillis();
            try (Writer out = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                // No field may hold a tab or a newline, or load splits it wrongly or meets an
                // unknown line.
                out.write("id\t" + playlistId + "\nroot\t" + rootDir + "\ntimestamp\t" + timestamp
                        + "\nstate\t" + currentSection + "\t" + currentSubSection + "\t" + currentTrack
                        + "\t" + currentPosition + "\n");
                for (ArrayList<ArrayList<Track>> section : sections) {
                    out.write("section\n");
                    for (ArrayList<Track> subSection : section) {
                        out.write("subsection\n");
                        for (Track t : subSection)
                            out.write("track\t" + t.file + "\t" + t.title + "\t" + t.description + "\t" + t.type + "\n");
                    }
                }
            } catch (IllegalArgumentException e) {
                // openFileOutput rejects a name holding a path separator with
                // IllegalArgumentException; it is rethrown as an IOException so callers handle one
                // type.
                throw new IOException("Cannot save playlist " + filename, e);
            }
        }
    }

    /**
     * Builds a new playlist of one section and one subsection from parallel arrays of track
     * files, titles, descriptions and types, keeping the id, root dir and session state it is
     * given.
     */
    public static class PlaylistExpander {

        enum ExpandState {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        volatile ExpandState state = ExpandState.PENDING;
        /**
         * Serves only as the holder of the new playlist's fields; its sections start empty.
         */
        private final PlaylistLoader playlist = new PlaylistLoader();
        /**
         * Copied onto the loader in computePlaylist, so these can be set at any time before that
         * call.
         */
        int currentSection;
        int currentSubSection;
        int currentTrack;
        long currentPosition;

        public PlaylistExpander(String playlistId, String rootDir) {
            playlist.playlistId = playlistId;
            playlist.rootDir = rootDir;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * The four arrays are read by the same index, so each must be at least as long as files.
         * Example: three files give one subsection of three tracks at sections.get(0).get(0).
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpandState.RUNNING;
            ArrayList<Track> tracks = new ArrayList<>();
            // A cancel stops the loop early. The tracks made so far are still added below, and the
            // state stays CANCELLED.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            playlist.sections.add(new ArrayList<>());
            playlist.sections.get(0).add(tracks);
            if (!isCancelled())
                state = ExpandState.FINISHED;
            return this;
        }

        Playlist computePlaylist() {
            playlist.currentSection = currentSection;
            playlist.currentSubSection = currentSubSection;
            playlist.currentTrack = currentTrack;
            playlist.currentPosition = currentPosition;
            // Playlist's constructor takes all its fields from the loader, so no context is given.
            return new Playlist(playlist, null);
        }
    }
}
