/*
 * Holds the artist, album and genre that loadTrackInfo reads, stored as given, with no checks.
 */
package com.zaltetia.collectionanimewallpaper2020;

/**
 * A track's artist, album and genre, each empty when its metadata has none.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre)
    {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
