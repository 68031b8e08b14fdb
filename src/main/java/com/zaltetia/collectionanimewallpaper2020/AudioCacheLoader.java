/*
 * Loads a saved cache map from an app-private file on the IntentService worker thread, hands it to
 * AudioCacheService for registration and reports the outcome as a local broadcast.
 * MERGE_AND_DELETE is not acted on here: it is copied from the request into the broadcast so the
 * receiver can decide what to do.
 */
package com.zaltetia.collectionanimewallpaper2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's cache file FILENAME into a new map, registers it in AudioCacheService under that
 * name and answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.zaltetia.collectionanimewallpaper2020.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.zaltetia.collectionanimewallpaper2020.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // FileNotFoundException is caught before the general IOException, so a file that was never
        // written is reported separately from one that could not be read.
        try (InputStream in = openFileInput(fileName))
        {
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(in, AudioCacheService.getMaxCacheSize()));
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        // The outcome is the last part of the action, so receivers register for each outcome by
        // action rather than reading an extra.
        Intent message = new Intent("com.zaltetia.collectionanimewallpaper2020.AudioCacheLoader.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_FILENAME, fileName);
        message.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
