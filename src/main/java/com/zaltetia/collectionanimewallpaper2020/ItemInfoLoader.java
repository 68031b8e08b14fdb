/*
 * Reads a track's metadata with MediaMetadataRetriever on an AsyncTask background thread and hands
 * the result to a callback on the main thread. Both load and loadTrackInfo go through
 * readMetadata, which opens the path, reads the requested keys in order and releases the retriever
 * whether or not reading succeeded. load turns failures into its error codes and string resources,
 * then runs whenDone. loadTrackInfo reports a failure as a null TrackInfo and returns the task so
 * the caller can cancel it.
 */
package com.zaltetia.collectionanimewallpaper2020;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's media metadata off the main thread and answers on the main thread.
 */
public class ItemInfoLoader {
    /** The track has no file to read. */
    public static final int ERROR_NO_FILE = -1;
    /** The track's file could not be read. */
    public static final int ERROR_UNREADABLE = -3;

    public interface Listener {
        void onLoaded(ItemInfo info);

        void onError(String message, int errorCode);
    }

    /**
     * Used only in onPostExecute, on the main thread, to look up the error messages.
     */
    private final Context context;

    public ItemInfoLoader(Context context)
    {
        this.context = context;
    }

    /**
     * The values of keys in the metadata of the file or URI at path, "" where there is none.
     * Throws a RuntimeException when it can't be read.
     */
    private static String[] readMetadata(String path, int... keys)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(path, new HashMap<String, String>());
            String[] values = new String[keys.length];
            for (int i = 0; i < keys.length; i++)
            {
                String value = retriever.extractMetadata(keys[i]);
                // Keeps the result aligned with keys: values[i] answers keys[i], so callers read
                // positions 0, 1, 2 in the order they passed the keys.
                values[i] = (value != null) ? value : "";
            }
            return values;
        }
        finally
        {
            // Runs even when reading threw. Its IOException is dropped, so it can't replace the
            // RuntimeException the caller catches or the values being returned.
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Gives listener the duration and type of the file at path, or an error with its code; then
     * runs whenDone.
     */
    public void load(final String path, final Listener listener, final Runnable whenDone)
    {
        new AsyncTask<Void, Void, ItemInfo>() {
            // Written in doInBackground only on the paths that return null, and read in
            // onPostExecute only when info is null.
            private int errorCode;

            @Override
            protected ItemInfo doInBackground(Void... params) {
                // A null or empty path is reported as ERROR_NO_FILE without opening a retriever.
                if ((path == null) || (path.length() == 0)) {
                    errorCode = ERROR_NO_FILE;
                    return null;
                }
                try {
                    String[] values = readMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                            MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                    // A duration absent from the metadata arrives as an empty value and becomes 0,
                    // while "215000" becomes 215000L. A value that isn't a whole number makes
                    // parseLong throw NumberFormatException, a RuntimeException, so it is reported
                    // as ERROR_UNREADABLE, like a file that can't be opened.
                    return new ItemInfo((values[0].length() > 0) ? Long.parseLong(values[0]) : 0L, values[1]);
                } catch (RuntimeException e) {
                    errorCode = ERROR_UNREADABLE;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ItemInfo info) {
                if (info != null) {
                    listener.onLoaded(info);
                } else {
                    // Any code other than ERROR_NO_FILE gets the unreadable message. The code
                    // itself is passed on unchanged.
                    listener.onError(context.getString((errorCode == ERROR_NO_FILE) ?
                            R.string.track_has_no_file : R.string.track_unreadable), errorCode);
                }
                // Runs after whichever callback was made, so whenDone follows exactly one of
                // onLoaded or onError.
                whenDone.run();
            }
        }.execute();
    }

    /**
     * Starts looking up the artist, album and genre of the file at path for callback. Returns the
     * look-up, which cancel(false) stops from answering, or null when there is no file to look up.
     */
    public AsyncTask<?, ?, ?> loadTrackInfo(final String path, final ResultCallback callback)
    {
        // With no path no task starts and callback is never called. The caller gets null instead
        // of a task.
        if ((path == null) || (path.length() == 0))
        {
            return null;
        }
        return new AsyncTask<Void, Void, TrackInfo>() {
            @Override
            protected TrackInfo doInBackground(Void... params) {
                try {
                    String[] values = readMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                            MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_GENRE);
                    return new TrackInfo(values[0], values[1], values[2]);
                } catch (RuntimeException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(TrackInfo trackInfo) {
                // Runs on the main thread. A task that was cancelled gets onCancelled instead, so
                // callback is not reached.
                callback.onResult(trackInfo);
            }
        }.execute();
    }
}
