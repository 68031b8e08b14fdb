/*
 * Holds one track's duration in milliseconds and its MIME type, as ItemInfoLoader.load reads them
 * from metadata.
 */
package com.zaltetia.collectionanimewallpaper2020;

/**
 * What an audio file's metadata tells of it: its duration and MIME type.
 */
public class ItemInfo {
    public final long durationMillis;
    public final String mimeType;

    public ItemInfo(long durationMillis, String mimeType)
    {
        this.durationMillis = durationMillis;
        this.mimeType = mimeType;
    }
}
