/*
 * Keeps the cache index in an access-ordered LinkedHashMap, so each get or put moves an entry to
 * the tail and the head is the least recently used. Setters create a missing entry on demand, and
 * setState reports to statusListener after the lock is released. write and read store the entries
 * in iteration order, so a round trip keeps the usage order. Evicted entries whose file still
 * exists are deleted in the background through CacheFileDeleter.
 */
package com.zaltetia.collectionanimewallpaper2020;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps remote URIs (the keys) to their CacheItem, least recently used first. Past maxSize entries
 * the least recently used one is evicted: its downloaded file is deleted and deleteListener told.
 * Every state change goes to statusListener. Methods are synchronized, since savers and loaders
 * read and write maps on their own threads.
 */
public class AudioCacheMap {
    public interface EvictionListener {
        void onDeleted(String fromPath, String toPath, boolean success);
    }

    /**
     * With maxSize 0, every put is evicted at once, because size 1 already exceeds the limit, so
     * EMPTY never keeps an entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listener fields are package-visible. They are read once into a local before use, so a
     * concurrent change to null between the check and the call cannot cause a null dereference.
     */
    AudioCacheController.StatusListener statusListener;
    EvictionListener deleteListener;

    private final int maxSize;
    /**
     * The third argument makes the map access-ordered: get and put move an entry to the tail, so
     * getItem and getState count as uses, while containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // This runs after every insertion. With maxSize 3, adding a fourth key makes the size
            // 4, so the head entry is evicted and removed, leaving 3.
            if (size() <= maxSize) {
                return false;
            }
            evict(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int maxSize, EvictionListener deleteListener)
    {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    private void evict(final String fromPath, CacheItem item)
    {
        final String toPath = item.path;
        // An entry that was never marked downloaded, or whose file is already gone, is dropped
        // from the map with no delete and no callback.
        if (!item.downloaded || !new File(toPath).exists())
        {
            return;
        }
        // The listener is captured now because the callback runs later, on the main thread, when
        // the field may have changed.
        final EvictionListener listener = deleteListener;
        new CacheFileDeleter(new CacheFileDeleter.DeleteCallback() {
            @Override
            public final void onComplete(boolean success) {
                if (listener != null) {
                    listener.onDeleted(fromPath, toPath, success);
                }
            }
        }).execute(toPath);
    }

    /**
     * The item for fromPath, created READY if there is none yet.
     */
    private CacheItem itemFor(String fromPath)
    {
        CacheItem item = items.get(fromPath);
        if (item == null)
        {
            // This put can trigger removeEldestEntry, so creating an item for a new key may evict
            // another entry.
            item = CacheItem.empty();
            items.put(fromPath, item);
        }
        return item;
    }

    private void notifyState(String fromPath, CacheItem.DownloadState state)
    {
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(fromPath, state);
        }
    }

    public synchronized boolean contains(String fromPath)
    {
        return items.containsKey(fromPath);
    }

    /**
     * The item itself, or an empty one when fromPath is not cached.
     */
    public synchronized CacheItem getItem(String fromPath)
    {
        CacheItem item = items.get(fromPath);
        // The fallback is a new object that is not stored in the map, so changes made to it are
        // not kept; the setters must be used instead.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.DownloadState getState(String fromPath)
    {
        return getItem(fromPath).state;
    }

    /**
     * Only the field write is done under the lock. The listener is called after the lock is
     * released, so its work does not hold this map's lock.
     */
    public void setState(String fromPath, CacheItem.DownloadState state)
    {
        synchronized (this)
        {
            itemFor(fromPath).state = state;
        }
        notifyState(fromPath, state);
    }

    public synchronized void setProgress(String fromPath, int progress)
    {
        itemFor(fromPath).progress = progress;
    }

    public void setProgressAndState(String fromPath, int progress, CacheItem.DownloadState state)
    {
        // Progress is set first, so a listener reacting to the state change already sees the new
        // progress.
        setProgress(fromPath, progress);
        setState(fromPath, state);
    }

    public synchronized boolean isDownloaded(String fromPath)
    {
        return getItem(fromPath).downloaded;
    }

    public synchronized void setDownloaded(String fromPath, boolean downloaded)
    {
        itemFor(fromPath).downloaded = downloaded;
    }

    public synchronized String getPath(String fromPath)
    {
        return getItem(fromPath).path;
    }

    public synchronized void setPath(String fromPath, String toPath)
    {
        itemFor(fromPath).path = toPath;
    }

    /**
     * The cache directory: "audio_cache" in the temporary directory, which Android sets to the
     * app's own cache directory.
     */
    public String getDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * A path in the cache directory, named after the last part of fromPath, that no file uses
     * yet: "a.mp3", then "1_a.mp3", "2_a.mp3" and so on.
     */
    public String generatePath(String fromPath)
    {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // "my song.mp3" becomes "my_song.mp3".
        String name = AudioCacheService.fileNameOf(fromPath).replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(getDirectory(), name);
        // A name is taken only if neither it nor its ".part" file exists, so a download still
        // being written keeps its name reserved.
        for (int i = 1; file.exists() || new File(tempPathOf(file.getPath())).exists(); i++)
        {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getAbsolutePath();
    }

    public synchronized String getTempPath(String fromPath)
    {
        return tempPathOf(getPath(fromPath));
    }

    /**
     * Where a download for toPath is written until it is complete.
     */
    static String tempPathOf(String toPath)
    {
        return toPath + ".part";
    }

    /**
     * Copies every entry of other into this map, replacing entries of the same key.
     */
    public void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> copy;
        // Other's entries are copied under other's lock and added under this lock, never both at
        // once, so merging two maps into each other on two threads cannot deadlock. putAll can
        // evict entries beyond maxSize.
        synchronized (other)
        {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this)
        {
            items.putAll(copy);
        }
    }

    /**
     * Writes every entry, least recently used first, so that read restores the same order.
     */
    public synchronized void write(OutputStream stream) throws IOException
    {
        DataOutputStream out = new DataOutputStream(stream);
        // The record is an int count, then for each entry the key, state name, progress, path and
        // downloaded flag, and read must take them in this order. writeUTF fails on a null string
        // or on one longer than 65535 encoded bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
        }
        out.flush();
    }

    /**
     * Reads what write wrote into a new map of maxSize entries, with no listeners.
     */
    public static AudioCacheMap read(InputStream stream, int maxSize) throws IOException
    {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        // A count of zero or less gives an empty map. If the file holds more than maxSize entries,
        // the oldest are evicted while reading; with no deleteListener, their downloaded files are
        // still deleted but nobody is told.
        for (int count = in.readInt(); count > 0; count--)
        {
            String fromPath = in.readUTF();
            CacheItem item = CacheItem.empty();
            // valueOf throws IllegalArgumentException for an unknown state name, which is not an
            // IOException and so escapes callers that catch only IOException.
            item.state = CacheItem.DownloadState.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            map.items.put(fromPath, item);
        }
        return map;
    }
}
