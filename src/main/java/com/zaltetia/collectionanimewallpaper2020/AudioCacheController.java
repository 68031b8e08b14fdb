/*
 * Declares what a bound client can do with the audio cache, with every item keyed by its remote
 * URI. Setters change one item's progress, state or flag. The download calls start or stop
 * fetching an item. The query calls read an item's entry and its final and temporary file paths.
 * The status listener receives each state change of the cache that is current at the time.
 */
package com.zaltetia.collectionanimewallpaper2020;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService (through ServiceBinder) can ask of the audio cache.
 * Items are keyed by their remote URI.
 */
public interface AudioCacheController {
    interface StatusListener {
        void onStatusChanged(String fromPath, CacheItem.DownloadState state);
    }

    /**
     * The listener is told of every state change of the current cache; null stops that.
     */
    void setStatusListener(StatusListener listener);

    void setItemProgress(String fromPath, int progress);

    void updateItemState(String fromPath, int progress, CacheItem.DownloadState newState);

    void setItemState(String fromPath, CacheItem.DownloadState newState);

    void setItemFlag(String fromPath, boolean value);

    boolean enqueueDownload(String fromPath, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent);

    void mergeAndDeleteFile(String fileName);

    boolean download(String fromPath);

    void cancelDownload(String fromPath);

    boolean deleteItem(String fromPath);

    CacheItem getItem(String fromPath);

    boolean isItemReady(String fromPath);

    boolean hasItem(String fromPath);

    String getItemPath(String fromPath);

    String getCacheDirectory();

    String getItemTempPath(String fromPath);
}
