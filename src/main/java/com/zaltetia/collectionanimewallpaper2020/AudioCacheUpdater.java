/*
 * Records a finished download in the saved cache index on the IntentService worker thread, running
 * in the foreground like AudioCacheSaver. It uses the map AudioCacheService has registered under
 * the file name, otherwise reads the file, and starts from an empty map when no file exists. It
 * then updates the one entry and writes the whole map back. Any action other than SET_DOWNLOADED
 * is ignored and gets no broadcast.
 */
package com.zaltetia.collectionanimewallpaper2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file's own content) and writes that file. It answers SAVED
 * or ERROR with every extra of the request, KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_PREFIX = "com.zaltetia.collectionanimewallpaper2020.extra.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"com.zaltetia.collectionanimewallpaper2020.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        // SAVED is the default; only an IOException while reading or writing the file changes it
        // to ERROR.
        String result = "SAVED";
        try
        {
            // With a registered map, the change is visible to the service at once and setState
            // notifies its statusListener. A map read from the file has no listeners.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null)
            {
                try (InputStream in = openFileInput(fileName))
                {
                    cacheMap = AudioCacheMap.read(in, AudioCacheService.getMaxCacheSize());
                }
                catch (FileNotFoundException e)
                {
                    cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            // setPath creates the entry if it is missing, which can evict the least recently used
            // entry and delete that entry's downloaded file.
            cacheMap.setPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            cacheMap.setDownloaded(key, true);
            cacheMap.setState(key, CacheItem.DownloadState.DOWNLOADED);
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE))
            {
                cacheMap.write(out);
            }
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        Intent message = new Intent("com.zaltetia.collectionanimewallpaper2020.AudioCacheUpdater.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
