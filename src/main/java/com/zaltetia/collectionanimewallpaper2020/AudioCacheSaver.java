/*
 * Writes one registered cache map to an app-private file on the IntentService worker thread and
 * reports the outcome as a local broadcast. Each start first moves the service to the foreground
 * with a notification on the "audio_cache" channel. The static startForeground helper is shared
 * with AudioCacheUpdater.
 */
package com.zaltetia.collectionanimewallpaper2020;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered in AudioCacheService under FILENAME to the app's file of that name,
 * and answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.zaltetia.collectionanimewallpaper2020.extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService must go to the foreground; the notification
     * uses the channel that AudioCacheService creates.
     */
    static void startForeground(Service service)
    {
        // This service and AudioCacheUpdater use the same notification id, so their notifications
        // share one slot instead of stacking.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Going to the foreground before super queues the intent keeps the call within the time
        // allowed after startForegroundService.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR is the default, so a file name with no registered map is reported as ERROR and the
        // file is left untouched.
        String result = "ERROR";
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        if (cacheMap != null)
        {
            // MODE_PRIVATE replaces the file's previous content. An IOException part way through
            // is reported as ERROR.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE))
            {
                cacheMap.write(out);
                result = "SAVED";
            }
            catch (IOException e)
            {
            }
        }
        Intent message = new Intent("com.zaltetia.collectionanimewallpaper2020.AudioCacheSaver.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
