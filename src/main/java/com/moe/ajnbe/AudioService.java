/*
 * Holds the current playlist in a volatile static field that both callbacks replace, so the latest
 * call wins and every thread sees it.
 */
package com.moe.ajnbe;

/**
 * Stands in for the audio player's service, which is not in this part of the app: it only holds
 * the playlist the player would play.
 */
final class AudioService
{
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }
}
