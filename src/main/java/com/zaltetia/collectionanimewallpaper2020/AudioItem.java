/*
 * Immutable holder for one track. The player shows its title and passes its path to the info
 * look-ups.
 */
package com.zaltetia.collectionanimewallpaper2020;

/**
 * One track of a playlist: its file (a path or URI), title, description and track type.
 */
public class AudioItem {
    public final String path;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String path, String title, String description, String trackType)
    {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
