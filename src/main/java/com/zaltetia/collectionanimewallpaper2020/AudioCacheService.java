/*
 * Keeps the download state of remote audio files in an AudioCacheMap and coordinates the helper
 * services that download those files and save, load or update cache files on disk. Clients drive
 * it through the AudioCacheController methods over a binder or through start actions.
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater report back by local
 * broadcast to four inner receivers, which update the live map, re-broadcast AudioCache events and
 * count finished downloads down. One foreground notification is shown from the first counted
 * download until the count falls back to zero. Maps are shared per cache file name through a
 * static map that outlives any one service instance.
 */
package com.zaltetia.collectionanimewallpaper2020;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The live map is the cache field, tied to the file named by currentFileName. The helper services
 * are sent only file names and URLs in their intents; a map to be saved is registered in cacheMaps
 * under its name first.
 */
public class AudioCacheService extends Service implements AudioCacheController  {
    /**
     * Obtained in onCreate; every broadcast method and receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file the live map belongs to, empty until a cache is selected.
     * enqueueDownload and cancelDownload send it as AUDIO_CACHE_FILENAME, and
     * FileDownloaderReceiver compares the echoed value with it to tell events of the current file
     * from those of another.
     */
    private String currentFileName = "";
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file AudioCacheLoader is reading. startLoading skips a second request for the
     * same name, and CANCELLED, FILE_NOT_FOUND and ERROR results are acted on only for this name;
     * onCreate sets it to empty once the loader receiver is registered.
     */
    private String loadingFileName;
    /**
     * Name of the file AudioCacheSaver is writing, or empty. startSaving drops a request for the
     * same name while set, and AudioCacheSaverReceiver ignores results for any other name, so a
     * stale result cannot end the current save.
     */
    private String savingFileName;
    /**
     * When non-empty, the saver receiver starts loading this name once the save in progress ends
     * by SAVED, CANCELLED or ERROR.
     */
    private String pendingLoadFileName = "";

    /**
     * Static, so the maps outlive a destroyed service instance; keys are cache file names. Created
     * lazily by putCacheMap as a ConcurrentHashMap; getCacheMap returns null until then.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * URLs handed to FileDownloader or reported as DOWNLOADING whose outcome has not yet been
     * handled. Reset to null whenever the last entry is removed, so every reader checks for null
     * first.
     */
    private Set<String> pendingDownloads;

    /**
     * Start time of the last save whose SAVED result arrived; hasUnsavedChanges compares it with
     * lastUpdateTime.
     */
    private long lastSaveTime;
    /**
     * Taken when a saver is started and copied into lastSaveTime only when SAVED arrives.
     */
    private long saveStartTime;
    /**
     * Bumped on status changes reported by the live map and after each load or merge that replaces
     * it.
     */
    private long lastUpdateTime;
    /**
     * Capacity passed to each AudioCacheMap this service creates, so all of them share one limit.
     */
    static int getMaxCacheSize()
    {
        return 1024;
    }
    /**
     * Foreground downloads, counted up by startForegroundNotification and down when a counted
     * download's outcome is handled. At zero or below it is clamped to zero, the cache is saved if
     * changed and the notification removed, so an extra count-down cannot leave it negative.
     */
    private int activeDownloads;

    /**
     * Every call reuses one notification id, so concurrent downloads share a single notification
     * that PROGRESS updates also replace; the counter still goes up once per call.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Empty or null keys are ignored and a null value removes the entry. Example: putCacheMap("a",
     * m) followed by putCacheMap("a", null) leaves no entry for "a".
     */
    public static void putCacheMap(String key, AudioCacheMap value)
    {
        if (key != null && key.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (cacheMaps != null)
            {
                if (value != null)
                {
                    cacheMaps.put(key, value);
                }
                else
                {
                    cacheMaps.remove(key);
                }
            }
        }
    }  // putCacheMap()

    /**
     * Returns null for an empty or null key, before any map was registered, or when none is
     * registered under key.
     */
    public static AudioCacheMap getCacheMap(String key)
    {
        if ((key == null) || (key.length() == 0))
        {
            return null;
        }
        if (cacheMaps == null)
        {
            return null;
        }
        return cacheMaps.get(key);
    }  // getCacheMap()

    /**
     * Writes the boolean notfound_ plus the file name into the private AudioCacheService
     * preferences; mergeAndDeleteFile reads the same key and skips loading names marked here.
     * apply writes to disk asynchronously, but the in-memory preferences see the value at once.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if ((fileName == null) || (fileName.length() == 0))
        {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null)
        {
            return;
        }
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null)
        {
            return;
        }
        String key = "notfound_".concat(fileName);
        prefsEditor.putBoolean(key, true);
        prefsEditor.apply();
    }  // markNotFound()

    /**
     * Needs a non-empty name and a map; a request for the name already being saved is dropped, so
     * one save per name runs at a time. The intent carries only the file name, so the map is
     * registered in cacheMaps under that name before the saver starts.
     * ContextCompat.startForegroundService uses startForegroundService from Android O on and
     * startService before.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap)
    {
        if ((fileName != null) && (fileName.length() > 0) &&  (cacheMap != null))
        {
            if (fileName.equals(savingFileName))
            {
                return;
            }
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, cacheMap);
            saverIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Taken when the save begins, not when it ends, so changes made while it runs stay
            // counted as unsaved.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);

        }
    }

    /**
     * With no map registered for filename, a new one is created, registered and loaded from disk;
     * the LOADED result later calls back here with merge true. A registered map gets this
     * service's listeners again, since onDestroy leaves maps in cacheMaps without them. With
     * merge, the current in-memory entries are merged into that map before it replaces cache.
     */
    private void selectCache(String filename, boolean merge)
    {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null)
        {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
            // In this branch the in-memory entries go into the fresh, still empty map before its
            // file is loaded.
            if ((merge) && (cache != null))
            {
                cacheMap.merge(cache);
            }
            cache = cacheMap;
            cache.statusListener = internalStatusListener;
            putCacheMap(filename, cache);
            // The load is asynchronous; its LOADED result is acted on only because
            // currentFileName, set below, then equals filename.
            startLoading(filename);
        }
        else
        {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = internalStatusListener;
            if ((merge) && (cache != null) && (cacheMap != cache))
            {
                cacheMap.merge(cache);
            }
            cache = cacheMap;
        }
        // Set in both branches, after the map has been chosen.
        currentFileName = filename;
    }

    /**
     * filename must be non-null. Switching from "a" to "b" registers the live map under "a",
     * starts saving it, then selects "b" without merging. With no current name the unnamed
     * in-memory entries are merged into "b" instead and nothing is saved. With cache null, as
     * after onDestroy, it goes straight to selectCache without merging.
     */
    public final void switchCache(String filename)
    {
        if (filename.length() == 0)
        {
            return;
        }
        if (cache != null)
        {
            if (filename.equals(currentFileName))
            {
                return;
            }
            if ((currentFileName == null) || (currentFileName.length() <= 0))
            {
                selectCache(filename, true);
                return;
            }
            // Registered before saving so the outgoing map stays reachable under its name for a
            // later switch back.
            putCacheMap(currentFileName, cache);
            saveCache(currentFileName);
        }
        selectCache(filename, false);
    }

    /**
     * Does nothing when nothing changed since the last confirmed save; startSaving also returns
     * early while currentFileName is empty or cache is null.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaving(currentFileName, cache);
        }
    }

    /**
     * A reported removal with success re-broadcasts DELETED; a failed one broadcasts ERROR with
     * the unable_to_delete_file message naming toPath. Attached to each map this service creates
     * or adopts.
     */
    private AudioCacheMap.EvictionListener deleteListener = new AudioCacheMap.EvictionListener() {
        @Override
        public final void onDeleted(String fromPath, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromPath, toPath);
            } else {
                broadcastErrorMessage(fromPath, getString(R.string.unable_to_delete_file, toPath));
            }
        }   // onDeleted()
    };
    /**
     * Field initializers run in textual order, so deleteListener above is already set here, while
     * internalStatusListener below is still null; that is why onCreate attaches the status
     * listener.
     */
    private AudioCacheMap cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);

    /**
     * The single outside listener set by setStatusListener, or null for none. It is told after the
     * local broadcast goes out.
     */
    private AudioCacheController.StatusListener clientStatusListener;

    /**
     * Status changes reported by the live map arrive here. Bumping lastUpdateTime first makes
     * hasUnsavedChanges true, so the next count-down to zero or onDestroy saves the map.
     */
    private AudioCacheController.StatusListener internalStatusListener = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String fromPath, CacheItem.DownloadState state) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChange(fromPath, state);
            if (clientStatusListener != null) {
                clientStatusListener.onStatusChanged(fromPath, state);
            }
        }   // onStatusChanged()
    };

    /**
     * Created and registered in onCreate, unregistered and cleared in onDestroy; the other three
     * receivers follow the same pattern.
     */
    private AudioCacheService.FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Handles FileDownloader broadcasts. An event is acted on when it was tagged with the current
     * cache file name or when the live map holds its URL. The three outcome actions share
     * bookkeeping that must stay in step: remove the URL from pendingDownloads and, for the
     * current file or a pending URL, count activeDownloads down.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // BroadcastReceiver methods

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.zaltetia.collectionanimewallpaper2020.extra.AUDIO_CACHE_FILENAME");
            // Null when the downloader sent no file name, in which case only cache.contains lets
            // an event through.
            final boolean isCurrent = (filename != null) && filename.equals(currentFileName);

            // No return after this block, but none of the later action checks can match, so the
            // result is the same.
            if ("com.zaltetia.collectionanimewallpaper2020.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromPath = intent.getStringExtra("com.zaltetia.collectionanimewallpaper2020.extra.FROM_URI");
                if ((fromPath != null) && (fromPath.length() > 0) &&
                        ((isCurrent) || cache.contains(fromPath))) {
                    final String toPath = intent.getStringExtra("com.zaltetia.collectionanimewallpaper2020.extra.TO_PATH");
                    cache.setState(fromPath, CacheItem.DownloadState.DOWNLOADING);
                    // pendingDownloads is a set, so a URL that enqueueDownload already added stays
                    // a single entry.
                    addPendingDownload(fromPath);
                    broadcastDownloading(fromPath, toPath);
                }
            }
            if ("com.zaltetia.collectionanimewallpaper2020.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Dispose of the notification, we're done if there are no pending downloads.
                final String fromPath = intent.getStringExtra("com.zaltetia.collectionanimewallpaper2020.extra.FROM_URI");
                if ((fromPath != null) && (fromPath.length() > 0)) {
                    if ((isCurrent) || cache.contains(fromPath)) {
                        final String toPath = intent.getStringExtra("com.zaltetia.collectionanimewallpaper2020.extra.TO_PATH");
                        // The downloaded flag is what enqueueDownload, deleteItem and hasItem
                        // read; the state is what status listeners see.
                        cache.setDownloaded(fromPath, true);
                        cache.setState(fromPath, CacheItem.DownloadState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.zaltetia.collectionanimewallpaper2020.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            // Fires the caller's PendingIntent; a cancelled one is ignored so the
                            // remaining bookkeeping still runs.
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.zaltetia.collectionanimewallpaper2020.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try {
                                    pendingIntent.send();
                                }
                                catch(PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }  // if we should auto-play

                        boolean needToBroadcast = false;
                        // For another file's download only a pending URL was counted here.
                        // isPendingDownload must be checked before the removal below, or it would
                        // always be false.
                        if (!isCurrent)
                        {
                            if (isPendingDownload(fromPath))
                            {
                                needToBroadcast = true;
                            }
                        } // not the current file
                        else
                        {
                            needToBroadcast = true;
                        }
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }  // if we have pending downloads
                        // Sent for every accepted DOWNLOADED event, counted or not.
                        broadcastDownloaded(fromPath, toPath);
                        if (needToBroadcast)
                        {
                            // Example: two downloads running, activeDownloads 2. The first result
                            // leaves 1 and the notification up; the second reaches 0, saves if
                            // changed and calls stopForeground(true), which also removes the
                            // notification.
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }  // if we've been waiting for this file
                    // Outside the contains check: a finished download tagged with another cache
                    // file is handed to AudioCacheUpdater as SET_DOWNLOADED so that file records
                    // it too. If the live map holds the URL it was removed from pendingDownloads
                    // above and the updater's SAVED result only re-broadcasts; otherwise it may
                    // still be pending and that result does the count-down.
                    if (!isCurrent) {
                        final String toPath = intent.getStringExtra("com.zaltetia.collectionanimewallpaper2020.extra.TO_PATH");
                        if ((filename != null) && (filename.length() > 0) &&
                                (fromPath != null) && (fromPath.length() > 0) &&
                                (toPath != null) && (toPath.length() > 0)) {
                            Intent updaterIntent = new Intent("com.zaltetia.collectionanimewallpaper2020.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are copied first, then the file
                                // name, KEY and PATH are set on top of them.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.AUDIO_CACHE_FILENAME",
                                    filename);
                            updaterIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.KEY", fromPath);
                            updaterIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.PATH", toPath);
                            // Started through ContextCompat as a foreground service, like the
                            // saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            if ("com.zaltetia.collectionanimewallpaper2020.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update the notification with our progress.
                final String fromPath = intent.getStringExtra("com.zaltetia.collectionanimewallpaper2020.extra.FROM_URI");
                if ((fromPath != null) && (fromPath.length() > 0)) {
                    if ((!isCurrent) && (!cache.contains(fromPath))) {
                        return;
                    }
                    // Missing extras read as 0. The byte counts are narrowed to int for
                    // setProgress; a 5,000,000-byte total with 1,250,000 received shows a
                    // quarter-full bar.
                    long progress = intent.getLongExtra("com.zaltetia.collectionanimewallpaper2020.extra.PROGRESS_BYTES", 0L);
                    long max = intent.getLongExtra("com.zaltetia.collectionanimewallpaper2020.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.zaltetia.collectionanimewallpaper2020.extra.TO_PATH");
                    // Extract out the filename, if we can
                    String toFileName = (toPath != null) ? fileNameOf(toPath) : "";
                    // The builder is shared, so this content text stays in it until
                    // enqueueDownload resets it to empty.
                    Notification notification = getNotificationBuilder()
                            .setContentText(toFileName)
                            .setProgress((int) max, (int) progress, false)
                            .build();
                    // Same id as startForeground, so this replaces the foreground notification
                    // instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.zaltetia.collectionanimewallpaper2020.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromPath = intent.getStringExtra("com.zaltetia.collectionanimewallpaper2020.extra.FROM_URI");
                if ((fromPath != null) && (fromPath.length() > 0)) {
                    if ((isCurrent) || cache.contains(fromPath)) {
                        // Same bookkeeping as DOWNLOADED, without the downloaded flag, autoplay,
                        // DOWNLOADED broadcast or updater hand-off.
                        cache.setState(fromPath, CacheItem.DownloadState.CANCELLED);
                        boolean needToBroadcast = false;
                        if (!isCurrent) {
                            if (isPendingDownload(fromPath)) {
                                needToBroadcast = true;
                            }
                        } else {
                            needToBroadcast = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (needToBroadcast) {
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.zaltetia.collectionanimewallpaper2020.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromPath = intent.getStringExtra("com.zaltetia.collectionanimewallpaper2020.extra.FROM_URI");
                if ((fromPath != null) && (fromPath.length() > 0)) {
                    if ((isCurrent) || cache.contains(fromPath)) {
                        cache.setState(fromPath, CacheItem.DownloadState.ERROR);
                        String errorMessage = intent.getStringExtra("com.zaltetia.collectionanimewallpaper2020.extra.ERROR_MESSAGE");
                        // A message from the downloader is passed on in the FILE extra of the
                        // AudioCache ERROR broadcast; without one, broadcastError sends an empty
                        // FILE.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.zaltetia.collectionanimewallpaper2020.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.FILE", errorMessage);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        // From here the same count-down as for DOWNLOADED and CANCELLED.
                        boolean needToBroadcast = false;
                        if (!isCurrent) {
                            if (isPendingDownload(fromPath)) {
                                needToBroadcast = true;
                            }
                        } else {
                            needToBroadcast = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (needToBroadcast) {
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                }
                return;
            }

        }
    }  // class FileDownloaderReceiver

    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles AudioCacheSaver results. SAVED, CANCELLED and ERROR each end the current save and
     * then start a load waiting in pendingLoadFileName. Only SAVED moves lastSaveTime, so after a
     * cancelled or failed save the changes still count as unsaved and the next saveIfChanged tries
     * again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        // BroadcastReceiver methods

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zaltetia.collectionanimewallpaper2020.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.zaltetia.collectionanimewallpaper2020.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    // The save time is when saving began, not when SAVED arrives. A status change
                    // stamped in between (save started at 920, change at 950, SAVED at 1000)
                    // therefore still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0))
                    {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
                return;
            }
            if ("com.zaltetia.collectionanimewallpaper2020.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.zaltetia.collectionanimewallpaper2020.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0))
                    {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
                return;
            }
            if ("com.zaltetia.collectionanimewallpaper2020.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.zaltetia.collectionanimewallpaper2020.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    // The saver's failure is reported as a generic error without a file name.
                    broadcastError();
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0))
                    {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
                return;
            }
        }
    }


    /**
     * Handles results of the SET_DOWNLOADED hand-off made for downloads tagged with another cache
     * file. SAVED, CANCELLED and ERROR each end a still-pending download with the same count-down
     * as FileDownloaderReceiver; only SAVED broadcasts DOWNLOADED, and it does so whether or not
     * the key was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        // BroadcastReceiver methods

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zaltetia.collectionanimewallpaper2020.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.zaltetia.collectionanimewallpaper2020.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    String filePath = intent.getStringExtra("com.zaltetia.collectionanimewallpaper2020.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.zaltetia.collectionanimewallpaper2020.extra.AUTOPLAY", false);
                    // Autoplay is fired from this result's own extras, even when the key was no
                    // longer pending.
                    if (autoplay)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.zaltetia.collectionanimewallpaper2020.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        } // if we have a pending intent
                    }  // if we're autoplaying this

                    if (isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }  // if we have pending downloads
                        broadcastDownloaded(key, filePath);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }  // if we have a pending download
                    else
                    {
                        broadcastDownloaded(key, filePath);
                    }  // update is complete
                } // if we have a valid key
                return;
            }  // if an item was saved
            if ("com.zaltetia.collectionanimewallpaper2020.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.zaltetia.collectionanimewallpaper2020.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    if (isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }  // if we have pending downloads
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }  // if we have a pending download
                }  // if we have a valid key
                return;
            }  // if an item was cancelled

            if ("com.zaltetia.collectionanimewallpaper2020.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.zaltetia.collectionanimewallpaper2020.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    if (isPendingDownload(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }  // if we have pending downloads
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }  // if we have a pending download
                }  // if we have a valid key
                return;
            }  // if an error occurred
        }
    }  // class AudioCacheUpdaterReceiver

    /**
     * Handles AudioCacheLoader results. The MERGE_AND_DELETE extra marks results of
     * mergeAndDeleteFile requests, which fold another file's entries into the live map; other
     * results belong to startLoading and are acted on only for the current or loading file name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        // BroadcastReceiver methods

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zaltetia.collectionanimewallpaper2020.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.zaltetia.collectionanimewallpaper2020.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.zaltetia.collectionanimewallpaper2020.extra.MERGE_AND_DELETE", false);
                    // Example: current file main, merge request for old. The map registered as old
                    // receives main's entries, becomes cache and is registered under main; the old
                    // file is deleted in the background, marked not found and removed from
                    // cacheMaps, so later mergeAndDeleteFile calls for old skip loading.
                    if (mergeAndDelete)
                    {
                        boolean didMerge = false;
                        // A merge of the current file into itself is refused; with no map
                        // registered under fileName nothing happens and nothing is broadcast.
                        if ((fileName != null) && (fileName.length() > 0) &&
                                (!fileName.equals(currentFileName)))
                        {
                            AudioCacheMap cacheMap = getCacheMap(fileName);
                            if (cacheMap != null)
                            {
                                didMerge = true;
                                // The adopted map becomes the live map, so it gets this service's
                                // listeners.
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = internalStatusListener;
                                if (cacheMap != cache)
                                {
                                    if (cache != null)
                                    {
                                        cacheMap.merge(cache);
                                    }
                                }
                                cache = cacheMap;
                                // With currentFileName empty, putCacheMap ignores this and the
                                // merged map is reachable only through cache.
                                putCacheMap(currentFileName, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File cacheFile = getFileStreamPath(fileName);
                                String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists())
                                {
                                    // The delete outcome is not used; the not-found mark below is
                                    // set either way.
                                    CacheFileDeleter deleter = new CacheFileDeleter(new CacheFileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                            // no need to do anything
                                        }  // onComplete()
                                    });
                                    deleter.execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(fileName);
                                }
                            }  // if we have a cache map to merge
                        }  // if we can merge
                        if (didMerge)
                        {
                            // The merge replaced the live map, so it now counts as unsaved.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    }  // if we're supposed to merge and delete
                    // A result for a file switched away from is ignored here. selectCache with
                    // merge re-attaches the listeners and merges the live map into the registered
                    // one when they differ.
                    if (fileName.equals(currentFileName)) {
                        selectCache(fileName, true);

                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        // Counts the loaded map as unsaved, so the next count-down to zero or
                        // onDestroy writes it back.
                        lastUpdateTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.zaltetia.collectionanimewallpaper2020.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.zaltetia.collectionanimewallpaper2020.extra.FILENAME");
                // Only the load in progress is reported cancelled; results for other names are
                // ignored.
                if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.zaltetia.collectionanimewallpaper2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.zaltetia.collectionanimewallpaper2020.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zaltetia.collectionanimewallpaper2020.extra.MERGE_AND_DELETE", false);
                // For a merge request a missing file is remembered so mergeAndDeleteFile does not
                // ask for it again; no error is broadcast.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }  // if we're trying to merge and delete
                if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    broadcastError();

                    loadingFileName = "";
                }
                return;
            }
            if ("com.zaltetia.collectionanimewallpaper2020.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.zaltetia.collectionanimewallpaper2020.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zaltetia.collectionanimewallpaper2020.extra.MERGE_AND_DELETE", false);
                // Errors of merge requests are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if ((fileName != null) && (fileName.equals(loadingFileName))) {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
                return;
            }
        }  // onReceive()
    }  // class AudioCacheLoaderReceiver



    /**
     * Built once and reused, so each later build carries the content text and progress last set on
     * it. The audio_cache channel it names is created in onCreate from Android O on;
     * setOnlyAlertOnce keeps repeated PROGRESS updates silent after the first.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // member methods

    static String fileNameOf(String path)
    {
        if (path == null)
        {
            return "";
        }
        String returnVal = path;
        int slashPos = path.lastIndexOf('/');
        if (slashPos < 0)
        {
            slashPos = path.lastIndexOf('\\');
        }
        if (slashPos >= 0)
        {
            returnVal = path.substring(slashPos + 1);
        }
        return returnVal;
    }

    /**
     * Saves the live map under fileName, which need not be currentFileName; SAVE_CACHE can name
     * any file.
     */
    private void saveCache(String fileName)
    {
        startSaving(fileName, cache);
    }

    /**
     * Ignores empty names and a name already loading. Uses plain startService, unlike the saver,
     * and clears a matching pendingLoadFileName because that load is now under way.
     */
    final void startLoading(String fileName)
    {
        if ((fileName != null) && (fileName.length() > 0))
        {
            if (fileName.equals(loadingFileName))
            {
                return;
            }

            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loaderIntent);

            if (fileName.equals(pendingLoadFileName))
            {
                pendingLoadFileName = "";
            }
        }
    }  // startLoading()

    /**
     * True when a status change or load happened after the last confirmed save began;
     * lastUpdateTime 1500 and lastSaveTime 1200 gives true. Both start at 0, so a new service
     * reports no changes until something updates.
     */
    private boolean hasUnsavedChanges()
    {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Creates the set on first use and again after it was reset to null.
     */
    private void addPendingDownload(String fromPath)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(fromPath);
    }

    /**
     * The state goes out as its enum name string in STATUS and the URL in FILE. Every broadcast
     * this service sends carries CATEGORY_DEFAULT.
     */
    final void broadcastStatusChange(String fromPath, CacheItem.DownloadState newState)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zaltetia.collectionanimewallpaper2020.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.STATUS", newState.name());
        broadcastIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.FILE", fromPath);

        broadcastManager.sendBroadcast(broadcastIntent);

    }  // broadcastStatusChange()

    /**
     * Generic error with an empty FILE extra, used where no URL or message is at hand.
     */
    final void broadcastError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zaltetia.collectionanimewallpaper2020.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.FILE", "");

        broadcastManager.sendBroadcast(broadcastIntent);

    }

    /**
     * Unlike the downloader error path, the message goes in ERROR_MESSAGE and FILE holds the URL.
     */
    final void broadcastErrorMessage(String fromPath, String errorMessage)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zaltetia.collectionanimewallpaper2020.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.FILE", fromPath);

        broadcastManager.sendBroadcast(broadcastIntent);

    }  // broadcastErrorMessage()

    final void broadcastDownloading(String fromPath, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zaltetia.collectionanimewallpaper2020.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.FROM_URI", fromPath);
        broadcastIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcastIntent);

    }  // broadcastDownloading()

    /**
     * Sent both by deleteListener and by deleteItem's completion callback after a file was
     * removed.
     */
    final void broadcastDeleted(String fromPath, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zaltetia.collectionanimewallpaper2020.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.FROM_URI", fromPath);
        broadcastIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcastIntent);

    }  // broadcastDeleted

    final void broadcastDownloaded(String fromPath, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zaltetia.collectionanimewallpaper2020.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.FROM_URI", fromPath);
        broadcastIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcastIntent);

    }  // broadcastDownloaded();

    /**
     * Used for both cancelled saves and cancelled loads; the action does not say which.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zaltetia.collectionanimewallpaper2020.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(broadcastIntent);

    }  // broadcastCancelled()

    final void broadcastSaved(String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zaltetia.collectionanimewallpaper2020.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(broadcastIntent);

    }  // broadcastSaved()

    final void broadcastLoaded(String fileName)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zaltetia.collectionanimewallpaper2020.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(broadcastIntent);

    }  // broadcastLoaded()

    /**
     * Tells clients a request was answered from disk, so no download or notification follows.
     */
    private void broadcastAlreadyInCache(String fromPath, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zaltetia.collectionanimewallpaper2020.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.FROM_URI", fromPath);
        broadcastIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcastIntent);

    }

    /**
     * False for a null URL or while no download is pending.
     */
    final boolean isPendingDownload(String fromPath)
    {
        return (pendingDownloads != null) && (fromPath != null) &&
                (pendingDownloads.contains(fromPath));
    }

    // AudioCacheController methods

    @Override
    public final void setStatusListener(AudioCacheController.StatusListener listener)
    {
        clientStatusListener = listener;
    }

    /**
     * After onDestroy cache is null and these item setters do nothing.
     */
    @Override
    public final void setItemProgress(String fromPath, int progress)
    {
        if (cache != null)
        {
            cache.setProgress(fromPath, progress);
        }
    } // setItemProgress()

    @Override
    public final void updateItemState(String fromPath, int progress, CacheItem.DownloadState newState)
    {
        if (cache != null)
        {
            cache.setProgressAndState(fromPath, progress, newState);
        }
    }  // updateItemState()

    @Override
    public final void setItemState(String fromPath, CacheItem.DownloadState newState)
    {
        if (cache != null)
        {
            cache.setState(fromPath, newState);
        }
    }  // setItemState()

    /**
     * Sets the downloaded flag that enqueueDownload, deleteItem and hasItem read.
     */
    @Override
    public final void setItemFlag(String fromPath, boolean value)
    {
        if (cache != null)
        {
            cache.setDownloaded(fromPath, value);
        }
    }  // setItemFlag()

    /**
     * Returns true when the key is already pending, already on disk (unless forceDownload), or
     * handed to FileDownloader. Returns false when the key is empty, the cache is gone or
     * NetworkChecker reports no network. Every download handed to FileDownloader starts the
     * foreground notification and counts one active download.
     */
    @Override
    public final boolean enqueueDownload(String fromPath, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A repeat request neither starts a second download nor counts activeDownloads again.
        if (isPendingDownload(fromPath))
        {
            return true;
        }
        if ((cache != null) && (fromPath != null) && (fromPath.length() > 0))
        {
            if (!forceDownload)
            {
                // A record marked downloaded whose file is gone falls through and is downloaded
                // again.
                if (cache.isDownloaded(fromPath))
                {
                    String toPath = cache.getPath(fromPath);
                    File cachedFile = new File(toPath);
                    if (cachedFile.exists()) {
                        cache.setState(fromPath, CacheItem.DownloadState.READY);
                        broadcastAlreadyInCache(fromPath, toPath);
                        return true;
                    }
                }
            }
            // Without network the item keeps its current state and false is returned.
            if (NetworkChecker.isAvailable())
            {
                cache.setState(fromPath, CacheItem.DownloadState.QUEUED);

                // The directory is created so the downloader can write into it; the mkdirs result
                // is not checked.
                new File(cache.getDirectory()).mkdirs();
                // The generated path is stored first and read back from the map for the TO_PATH
                // extra.
                String toPath = cache.generatePath(fromPath);
                cache.setPath(fromPath, toPath);

                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.FROM_URI", fromPath);
                downloader.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.TO_PATH", cache.getPath(fromPath));
                downloader.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.AUTOPLAY", autoplay);

                // Receivers compare this tag with currentFileName when results come back, which
                // may be after a switch to another file.
                downloader.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloader.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                {
                    downloader.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is told not to overwrite and to treat a text/html response as
                // unacceptable.
                downloader.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                downloader.putStringArrayListExtra("com.zaltetia.collectionanimewallpaper2020.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count goes up before the downloader is started, and the URL joins
                // pendingDownloads right after, so both are in place when its result broadcasts
                // are handled.
                startForegroundNotification(notification);
                startService(downloader);
                addPendingDownload(fromPath);
                return true;
            }
        }

        return false;
    }  // enqueueDownload()

    /**
     * fileName must be non-null. Skips names marked by markNotFound and the current file;
     * otherwise asks AudioCacheLoader to load it with MERGE_AND_DELETE, and
     * AudioCacheLoaderReceiver does the merge and deletion when LOADED arrives. loadingFileName is
     * not set, so this load does not block startLoading.
     */
    @Override
    public final void mergeAndDeleteFile(String fileName)
    {
        if (fileName.length() > 0)
        {
            boolean shouldStartLoading = true;
            if (fileName.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null)
                {
                    String key = "notfound_".concat(fileName);
                    shouldStartLoading = !prefs.getBoolean(key, false);
                }
            }  // if we have a filename
            if (shouldStartLoading)
            {
                if (!fileName.equals(currentFileName))
                {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.FILENAME", fileName);
                    loaderIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.MERGE_AND_DELETE", true);
                    startService(loaderIntent);
                }
            }
        }
    }

    /**
     * Plain request: no forced re-download and no autoplay.
     */
    @Override
    public final boolean download(String fromPath)
    {
        return enqueueDownload(fromPath, false, false, null);
    }  // download()

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. This call changes no state here; the cache
     * is updated only when a CANCELLED broadcast comes back.
     */
    @Override
    public final void cancelDownload(String fromPath)
    {
        if ((cache != null) && (fromPath != null) && (fromPath.length() > 0))
        {
            CacheItem.DownloadState state = cache.getState(fromPath);
            if ((state == CacheItem.DownloadState.QUEUED) ||
                    (state == CacheItem.DownloadState.DOWNLOADING))
            {
                Intent cancelIntent = new Intent("com.zaltetia.collectionanimewallpaper2020.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.FROM_URI", fromPath);
                cancelIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.zaltetia.collectionanimewallpaper2020.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }  // cancelDownload()

    /**
     * Returns false without network, for an empty URL or when the item is not marked downloaded;
     * otherwise true, even when its path is empty and nothing is done. An existing file is deleted
     * by CacheFileDeleter and the record reset only on success; a file already missing just has
     * its record reset, with no DELETED broadcast.
     */
    @Override
    public final boolean deleteItem(final String fromPath)
    {
        if ((cache != null) && (fromPath != null) && (fromPath.length() > 0) &&
                (NetworkChecker.isAvailable()))
        {
            final String toPath;
            if (cache.isDownloaded(fromPath))
            {
                toPath = cache.getPath(fromPath);
            }
            else
            {
                return false; // No cached file is linked to this key, so nothing to do.
            }
            if ((toPath != null) && (toPath.length() > 0)) {
                File file = new File(toPath);
                if (file.exists()) {
                    CacheFileDeleter deleter = new CacheFileDeleter(new CacheFileDeleter.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                            // On failure the record stays marked downloaded and only the error is
                            // broadcast.
                            if (success) {
                                cache.setDownloaded(fromPath, false);
                                cache.setState(fromPath, CacheItem.DownloadState.READY);
                                broadcastDeleted(fromPath, toPath);
                            } else {
                                broadcastErrorMessage(fromPath, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    });
                    deleter.execute(toPath);
                } else {
                    cache.setDownloaded(fromPath, false);
                    cache.setState(fromPath, CacheItem.DownloadState.READY);
                }
            }
            return true;
        }
        return false;
    }  // deleteItem()

    /**
     * Falls back to CacheItem.empty() once cache is null.
     */
    @Override
    public final CacheItem getItem(String fromPath)
    {
        if (cache != null)
        {
            return cache.getItem(fromPath);
        }
        return CacheItem.empty();
    }  // getItem()

    /**
     * True when the live map holds the URL in any state, not only when its file is downloaded;
     * hasItem checks the downloaded flag instead.
     */
    @Override
    public final boolean isItemReady(String fromPath)
    {
        if (cache != null)
        {
            return cache.contains(fromPath);
        }
        return false;
    }  // isItemReady()

    @Override
    public final boolean hasItem(String fromPath)
    {
        if (cache != null)
        {
            return cache.isDownloaded(fromPath);
        }
        return false;
    }  // hasItem()

    /**
     * This and the next two getters return an empty string once cache is null.
     */
    @Override
    public final String getItemPath(String fromPath)
    {
        if (cache != null)
        {
            return cache.getPath(fromPath);
        }
        return "";
    }  // getItemPath()

    @Override
    public final String getCacheDirectory()
    {
        if (cache != null)
        {
            return cache.getDirectory();
        }
        return "";
    }  // getCacheDirectory()

    @Override
    public final String getItemTempPath(String fromPath)
    {
        if (cache != null)
        {
            return cache.getTempPath(fromPath);
        }
        return "";
    }  // getItemTempPath



    // Service methods

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service as its AudioCacheController.
        return new ServiceBinder<AudioCacheController>(this);
    }

    /**
     * broadcastManager must exist before any receiver is registered or broadcast sent, and the
     * channel before a notification on audio_cache is posted.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        // Notification channels exist only from Android O on; low importance and no lights,
        // vibration, badge or lock-screen display keep the download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A new instance already has a map from the field initializer; this replaces a missing one
        // or the shared EMPTY map.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
        {
            cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);
        }
        // Attached here because the cache field initializer ran before internalStatusListener was
        // set.
        cache.statusListener = internalStatusListener;

        // Each receiver is registered at most once; the null checks prevent a second registration.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaltetia.collectionanimewallpaper2020.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zaltetia.collectionanimewallpaper2020.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zaltetia.collectionanimewallpaper2020.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zaltetia.collectionanimewallpaper2020.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zaltetia.collectionanimewallpaper2020.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Now the audio cache saver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaltetia.collectionanimewallpaper2020.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zaltetia.collectionanimewallpaper2020.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zaltetia.collectionanimewallpaper2020.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The save and load names are reset only once their result receivers are
                // listening.
                savingFileName = "";
            }
        }

        // Now the audio cache loader
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaltetia.collectionanimewallpaper2020.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zaltetia.collectionanimewallpaper2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zaltetia.collectionanimewallpaper2020.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zaltetia.collectionanimewallpaper2020.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }  // if we need to set up the loader receiver

        // Now the audio cache updater
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zaltetia.collectionanimewallpaper2020.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zaltetia.collectionanimewallpaper2020.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zaltetia.collectionanimewallpaper2020.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }  // if we need to set up the updater receiver

    }  // onCreate()

    /**
     * Receivers go first, so no result arrives during teardown. The final save needs cache still
     * set; its result is not received, but savingFileName was cleared above so startSaving does
     * not drop it. Listeners are detached because the map may stay in cacheMaps and be adopted by
     * a later instance, which attaches its own.
     */
    @Override
    public void onDestroy()
    {
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }  // onDestroy()

    /**
     * Nothing is released here beyond the default handling.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Expects a non-null intent with an action; START_NOT_STICKY keeps the system from restarting
     * the service with a null intent. START only keeps the service started, SAVE_CACHE and
     * LOAD_CACHE fall back to currentFileName when no name is given, and SAVE_CACHE with
     * ONLY_IF_CHANGED saves only when hasUnsavedChanges.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.zaltetia.collectionanimewallpaper2020.AudioCache.action.START")) {
            // we are already started.
        }
        else if (action.equals("com.zaltetia.collectionanimewallpaper2020.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.zaltetia.collectionanimewallpaper2020.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.zaltetia.collectionanimewallpaper2020.extra.ONLY_IF_CHANGED", false);
            if ((!onlyIfChanged) || (hasUnsavedChanges()))
            {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.zaltetia.collectionanimewallpaper2020.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.zaltetia.collectionanimewallpaper2020.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            startLoading(fileName);
        }
        else if (action.equals("com.zaltetia.collectionanimewallpaper2020.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.zaltetia.collectionanimewallpaper2020.AudioCache.action.DOWNLOAD"))
        {
            // The OVERWRITE extra becomes forceDownload, so an existing cached file is fetched
            // again.
            enqueueDownload(intent.getStringExtra("com.zaltetia.collectionanimewallpaper2020.extra.FROM_URI"),
                    intent.getBooleanExtra("com.zaltetia.collectionanimewallpaper2020.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.zaltetia.collectionanimewallpaper2020.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.zaltetia.collectionanimewallpaper2020.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.zaltetia.collectionanimewallpaper2020.AudioCache.action.DELETE"))
        {
            deleteItem(intent.getStringExtra("com.zaltetia.collectionanimewallpaper2020.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }  // onStartCommand()

    /**
     * Only the default handling runs; the service does not stop itself here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }  // onTaskRemoved

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
