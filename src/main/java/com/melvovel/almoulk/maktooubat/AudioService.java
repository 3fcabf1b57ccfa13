/*
 * Keeps the last playlist that PlaylistManager hands over, loaded or expanded, in one static
 * volatile field that any thread can read.
 */
package com.melvovel.almoulk.maktooubat;

/**
 * Stand-in for the player, which is not part of this project: it only takes the playlists that
 * PlaylistManager hands it. No playback.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
