/*
 * Keeps, in a volatile static, the last playlist that PlaylistManager loaded or expanded. Both
 * callbacks just replace it.
 */
package com.galrara.pd;

/**
 * Stand-in for the app's playback service, which is not part of this project. It only keeps the
 * playlist that the playlist manager hands it as the one to play.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
