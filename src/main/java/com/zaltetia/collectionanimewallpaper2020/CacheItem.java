/*
 * Mutable record whose fields AudioCacheMap reads and writes under its own lock and stores in
 * write and read.
 */
package com.zaltetia.collectionanimewallpaper2020;

/**
 * One entry of an AudioCacheMap: where the file of a remote URI is kept and how far its download
 * has come.
 */
public class CacheItem {
    public enum DownloadState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public DownloadState state = DownloadState.READY;
    /**
     * Progress is whatever callers set; nothing here keeps it within bounds.
     */
    public int progress;
    public String path = "";
    public boolean downloaded;

    /**
     * A new item with nothing cached: READY, no path.
     */
    static CacheItem empty()
    {
        return new CacheItem();
    }
}
