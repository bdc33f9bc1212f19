/*
 * Holds the most recent playlist handed over by PlaylistManager after a load or an expansion; each
 * callback simply replaces the volatile field.
 */
package com.obdalin;

/**
 * Stand-in for the app's player, which is not part of this project: it only keeps the playlist
 * that the playlist manager hands it. It plays nothing.
 */
public class AudioService {

    /**
     * The player's playlist.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
