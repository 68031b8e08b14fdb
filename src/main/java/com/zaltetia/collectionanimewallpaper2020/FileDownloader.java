/*
 * Runs HTTP downloads one at a time on the IntentService worker thread, streaming the body to a
 * ".part" file beside TO_PATH and renaming it into place only when complete. CANCEL intents are
 * recorded on the main thread in onStartCommand, in a concurrent map that the worker checks
 * between reads. Every outcome, including progress after each read, goes out as a local broadcast
 * built by result, so listeners can match it to its request by FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME.
 */
package com.zaltetia.collectionanimewallpaper2020;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time, writing to the item's temp
 * path until the file is complete. Results go out as local broadcasts carrying FROM_URI, TO_PATH
 * and AUDIO_CACHE_FILENAME: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.zaltetia.collectionanimewallpaper2020.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.zaltetia.collectionanimewallpaper2020.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.zaltetia.collectionanimewallpaper2020.extra.";

    /**
     * For each URI, the TIMESTAMP of its last CANCEL: a download of it asked for no later than
     * that stops.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a cancel reaches a
        // download already running instead of waiting behind it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            // A CANCEL without a TIMESTAMP uses the current time, which stops every download of
            // that URI requested up to now.
            cancelTimes.put(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"),
                    intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // CANCEL intents still pass through the queue and are dropped here, because onStartCommand
        // has already acted on them.
        if ((intent != null) && !ACTION_CANCEL.equals(intent.getAction()))
        {
            download(intent);
        }
    }

    private boolean isCancelled(String fromUri, long timestamp)
    {
        Long cancelTime = cancelTimes.get(fromUri);
        // With a cancel recorded at 2000, requests stamped 1500 or 2000 stop, but one stamped
        // 2500, asked for after the cancel, continues.
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    private void download(Intent request)
    {
        final String fromUri = request.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        final String toPath = request.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        // A request with no TIMESTAMP counts as 0, so any recorded cancel of its URI stops it.
        final long timestamp = request.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0L);
        File target = new File(toPath);
        File tempFile = new File(AudioCacheMap.tempPathOf(toPath));
        // DOWNLOADING is sent before any check, so even a request that fails at once is announced
        // before its ERROR.
        broadcastManager.sendBroadcast(result("DOWNLOADING", request));
        HttpURLConnection connection = null;
        try
        {
            // An existing target is refused unless OVERWRITE is set, and the refusal is reported
            // as ERROR through the catch block.
            if (target.exists() && !request.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false))
            {
                throw new IOException(toPath + " already exists");
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            // Any final status other than 200, including 204 or 206, becomes an ERROR carrying the
            // status code and message.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();
            // Only the lower-cased media type is compared, so entries of UNACCEPTABLE_MIME_TYPES
            // must be lower case to match.
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if ((contentType != null) && (unacceptable != null) &&
                    unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT)))
            {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // The length is -1 when the server sends none. It is passed on unchanged as
            // TOTAL_BYTES, so receivers must handle an unknown total.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(tempFile))
            {
                byte[] buffer = new byte[16384];
                int count;
                // The cancel check runs before each read, so a cancel takes effect within one read
                // of at most 16384 bytes. One PROGRESS broadcast is sent for each read.
                while (!isCancelled(fromUri, timestamp) && ((count = in.read(buffer)) >= 0))
                {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    Intent progress = result("PROGRESS", request);
                    progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
                    progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
                    broadcastManager.sendBroadcast(progress);
                }
            }
            // The check is repeated after the streams close, because the loop also ends at end of
            // stream and a cancel can arrive between the last read and here.
            if (isCancelled(fromUri, timestamp))
            {
                tempFile.delete();
                broadcastManager.sendBroadcast(result("CANCELLED", request));
                return;
            }
            // The data reaches TO_PATH only once complete, so a partial download never appears at
            // the target path. A failed rename becomes an ERROR and the temp file is deleted.
            if (!tempFile.renameTo(target))
            {
                throw new IOException("Unable to move the download to " + toPath);
            }
            Intent downloaded = result("DOWNLOADED", request);
            downloaded.putExtra(EXTRA_PREFIX + "AUTOPLAY", request.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
            // The PendingIntent is forwarded as given; if the request has none, null is put.
            downloaded.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
            broadcastManager.sendBroadcast(downloaded);
        }
        catch (IOException e)
        {
            // The temp file is removed on every IOException, including failures before it was
            // created, where delete just returns false.
            tempFile.delete();
            Intent error = result("ERROR", request);
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage());
            broadcastManager.sendBroadcast(error);
        }
        finally
        {
            if (connection != null)
            {
                // disconnect runs on success, cancel and error alike.
                connection.disconnect();
            }
        }
    }

    private static Intent result(String name, Intent request)
    {
        Intent result = new Intent(BROADCAST_PREFIX + name);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these three string extras are copied, so every broadcast identifies its request but
        // carries none of its other extras.
        for (String extra : new String[] { "FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME" })
        {
            result.putExtra(EXTRA_PREFIX + extra, request.getStringExtra(EXTRA_PREFIX + extra));
        }
        return result;
    }
}
