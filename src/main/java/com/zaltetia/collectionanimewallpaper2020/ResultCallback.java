/*
 * Carries the one answer of ItemInfoLoader.loadTrackInfo back on the main thread.
 */
package com.zaltetia.collectionanimewallpaper2020;

/**
 * Gets the result of a track info look-up: null when the file could not be read.
 */
public interface ResultCallback {
    void onResult(TrackInfo trackInfo);
}
