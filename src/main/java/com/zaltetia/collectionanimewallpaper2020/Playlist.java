/*
 * Holds a playlist's id, title, four editable metadata strings and a read-only track list, and
 * gives two ways to get one. PlaylistFile writes a playlist to a private app file and reads it
 * back in a fixed binary layout; it tracks its progress in a volatile state that another thread
 * can set to CANCELLED. PlaylistBuilder fills a track list from four parallel arrays and copies it
 * into a new Playlist on build, checking a volatile cancel flag between tracks. Both go through
 * the private constructor, which wraps the list it is given in an unmodifiable view.
 */
package com.zaltetia.collectionanimewallpaper2020;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. PlaylistFile reads and writes it as an app file,
 * PlaylistBuilder makes one from parallel arrays of track data.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String artworkUri;
    public String author;
    public String genre;
    /**
     * An unmodifiable view of the list handed to the private constructor. The public constructor
     * passes an empty list nothing else holds, so such a playlist never has tracks.
     */
    public final List<AudioItem> tracks;

    public Playlist(String id, String title)
    {
        this(id, title, new ArrayList<AudioItem>());
    }

    private Playlist(String id, String title, List<AudioItem> tracks)
    {
        this.id = id;
        this.title = title;
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * A playlist in an app file: the time it was written, the metadata, then the tracks. A load or
     * save stops when state is set to CANCELLED from another thread.
     */
    public static class PlaylistFile {
        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the per-track check in
         * load or save.
         */
        public volatile State state = State.IDLE;
        /** When the file was written, in milliseconds since the epoch; set by load. */
        public long creationTime;
        /**
         * Set by the second constructor or by a load that finished; null otherwise.
         */
        private Playlist playlist;

        public PlaylistFile()
        {
        }

        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isLoading()
        {
            return state == State.LOADING;
        }

        public boolean isSaving()
        {
            return state == State.SAVING;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean hasError()
        {
            return state == State.ERROR;
        }

        /**
         * Reads the file. FileNotFoundException when there is none, IOException when it can't be
         * read; a cancel leaves state CANCELLED and the playlist unread.
         */
        public void load(Context context, String filename) throws IOException
        {
            state = State.LOADING;
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename)))
            {
                // Reads the layout save writes: a long time, six strings (id, title, description,
                // artworkUri, author, genre), an int count, then four strings per track in the
                // order path, title, description, trackType.
                long time = in.readLong();
                String id = readString(in);
                String title = readString(in);
                String[] metadata = { readString(in), readString(in), readString(in), readString(in) };
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                // A count of zero or less reads no tracks. CANCELLED is checked before each track,
                // so a cancel keeps the earlier playlist and creationTime.
                for (int count = in.readInt(); count > 0; count--)
                {
                    if (state == State.CANCELLED)
                    {
                        return;
                    }
                    tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                // The playlist and creationTime change only after every track was read, so a
                // failed or cancelled load leaves the earlier values.
                Playlist loaded = new Playlist(id, title, tracks);
                loaded.description = metadata[0];
                loaded.artworkUri = metadata[1];
                loaded.author = metadata[2];
                loaded.genre = metadata[3];
                creationTime = time;
                playlist = loaded;
                state = State.LOADED;
            }
            catch (IOException e)
            {
                // Covers FileNotFoundException from openFileInput and EOFException from a file
                // shorter than its layout. Both are rethrown after state is set to ERROR.
                state = State.ERROR;
                throw e;
            }
        }

        /**
         * Returns the playlist from the constructor or from the last completed load, and null
         * before either.
         */
        public Playlist toPlaylist(Context context)
        {
            return playlist;
        }

        /**
         * Writes the playlist, stamped with the current time. A cancel deletes what was written
         * and throws InterruptedIOException.
         */
        public void save(Context context, String filename) throws IOException
        {
            state = State.SAVING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))
            {
                out.writeLong(System.currentTimeMillis());
                // Requires a playlist, given to the constructor or read by a load. On a
                // PlaylistFile made with no arguments, reading playlist.id throws
                // NullPointerException.
                for (String value : new String[] { playlist.id, playlist.title, playlist.description,
                        playlist.artworkUri, playlist.author, playlist.genre })
                {
                    writeString(out, value);
                }
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks)
                {
                    // Checked only before each track, so a cancel that comes after the last track
                    // was written still ends in SAVED.
                    if (state == State.CANCELLED)
                    {
                        // Closes the stream before deleting the partial file.
                        // InterruptedIOException is an IOException, so the catch below sees it and
                        // leaves state CANCELLED.
                        out.close();
                        context.deleteFile(filename);
                        throw new InterruptedIOException("Saving " + filename + " was cancelled");
                    }
                    writeString(out, track.path);
                    writeString(out, track.title);
                    writeString(out, track.description);
                    writeString(out, track.trackType);
                }
            }
            catch (IOException e)
            {
                // Keeps the CANCELLED set by the branch above; any other failure becomes ERROR.
                if (state != State.CANCELLED)
                {
                    state = State.ERROR;
                }
                throw e;
            }
            state = State.SAVED;
        }

        /**
         * Writes a presence flag, then, only when the value is present, writeUTF's two-byte length
         * and its modified UTF-8 bytes. A null takes 1 byte and "ab" takes 1 + 2 + 2 = 5. A value
         * over 65535 encoded bytes makes writeUTF throw UTFDataFormatException, which save reports
         * as ERROR.
         */
        private static void writeString(DataOutputStream out, String value) throws IOException
        {
            out.writeBoolean(value != null);
            if (value != null)
            {
                out.writeUTF(value);
            }
        }

        private static String readString(DataInputStream in) throws IOException
        {
            // A false flag yields null, so nulls written by save come back as nulls.
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Makes a playlist of id and title with the four metadata fields and the tracks added. A
     * cancel from another thread stops addTracks and makes build return null.
     */
    public static class PlaylistBuilder {
        private final String id;
        private final String title;
        public String description;
        public String artworkUri;
        public String author;
        public String genre;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * These flags are volatile so that cancel and the status getters work across threads while
         * addTracks runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track for each entry of the four parallel arrays.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // Repeated calls append to the same list, and started stays true until build.
            started = true;
            running = true;
            // files sets the count, so titles, descriptions and trackTypes need at least as many
            // entries or indexing throws ArrayIndexOutOfBoundsException. The cancel flag is read
            // before each entry, so tracks added before a cancel stay in the builder.
            for (int i = 0; (i < files.length) && !cancelled; i++)
            {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            running = false;
            return this;
        }

        /**
         * The playlist, or null when cancelled.
         */
        public Playlist build()
        {
            // Resets started even when it returns null. cancelled is never cleared, so a cancelled
            // builder returns null from every build.
            started = false;
            if (cancelled)
            {
                return null;
            }
            // Copies the track list so that later addTracks calls don't change a playlist already
            // built.
            Playlist playlist = new Playlist(id, title, new ArrayList<AudioItem>(tracks));
            playlist.description = description;
            playlist.artworkUri = artworkUri;
            playlist.author = author;
            playlist.genre = genre;
            return playlist;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        /**
         * True from the first addTracks until build.
         */
        public boolean isStarted()
        {
            return started;
        }

        /**
         * True while addTracks runs.
         */
        public boolean isRunning()
        {
            return running;
        }
    }
}
