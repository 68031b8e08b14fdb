/*
 * Lists the tracks of the shared static playlist in a RecyclerView grid and shows track details on
 * a tap or a long press. onCreate registers a local receiver for the playlist manager's LOADED,
 * NOT_LOADED and EXPANDED broadcasts and then starts loading PLAYLIST_FILE. If loading fails, the
 * receiver starts expanding the shipped playlist, and the EXPANDED broadcast then refreshes the
 * grid. A long press races an asynchronous look-up against a five-second fallback on a main-thread
 * Handler; whichever runs first cancels the other and fills the fields that dialog 2 is built
 * from.
 */
package com.zaltetia.collectionanimewallpaper2020;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

/**
 * The player screen: the tracks of the current playlist in a grid. Picking a track shows its
 * info; a long press looks up its artist, album and genre and shows them in a dialog.
 */
public class Audioplayer_1597072445_c2d126bdee extends Activity {
    static final String PLAYLIST_FILE = "playlist.dat";
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 5000L;

    /**
     * The playlist the player plays, set by the playlist managers through the hooks below.
     */
    static volatile Playlist playlist;

    /**
     * infoError is written by ItemInfoListener.onError and read by the completion Runnable in
     * pickTrack. The track fields below are the data dialog 2 is built from when it is created.
     */
    String infoError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    boolean trackInfoReady;

    /**
     * The Handler runs on the main looper, so the fallback and TrackInfoUnavailable run on the UI
     * thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ItemInfoLoader itemInfoLoader;
    private AsyncTask<?, ?, ?> trackInfoLookUp;
    private Runnable trackInfoFallback;
    private TextView trackInfoView;
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audioplayer_1597072445_c2d126bdee_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandShippedPlaylist();
                return;
            }
            // LOADED and EXPANDED both arrive here. The static field is read once into a local
            // because a worker thread can replace it at any time, and a null playlist shows an
            // empty grid.
            Playlist shown = playlist;
            adapter.tracks = (shown != null) ? shown.tracks : Collections.<AudioItem>emptyList();
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Called by the playlist managers, on their worker thread, with a playlist read from its file.
     */
    static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    /**
     * Called by the playlist managers, on their worker thread, with the playlist they expanded.
     */
    static void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }

    /**
     * An item's info arrived: show it.
     */
    private void showItemInfo(AudioItem item, ItemInfo info)
    {
        // Duration is shown in whole seconds, truncated, so 61500 ms is shown as 61.
        trackInfoView.setText(getString(R.string.item_info, item.title,
                info.durationMillis / 1000L, info.mimeType));
    }

    /**
     * Stops the pending fallback of a track info look-up.
     */
    private void removeTrackInfoFallback()
    {
        handler.removeCallbacks(trackInfoFallback);
        trackInfoFallback = null;
    }

    /**
     * The track fields changed: drop dialog 2, so that it is built again from them.
     */
    private void removeTrackInfoDialog()
    {
        removeDialog(2);
    }

    /**
     * Ends the pending track info look-up, so that a late answer is not shown.
     */
    private void cancelTrackInfoLookUp()
    {
        if (trackInfoLookUp != null)
        {
            // cancel(false) does not interrupt a running background step, but AsyncTask then skips
            // onPostExecute.
            trackInfoLookUp.cancel(false);
            trackInfoLookUp = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        itemInfoLoader = new ItemInfoLoader(this);
        trackInfoView = (TextView) findViewById(R.id.track_info);
        RecyclerView trackList = (RecyclerView) findViewById(R.id.track_list);
        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.grid_span_count)));
        trackList.setAdapter(adapter);

        // The receiver is registered before the load starts, so a fast LOADED or NOT_LOADED
        // broadcast is not missed.
        IntentFilter filter = new IntentFilter(Audioplayer_1597072445_c2d126bdee_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1597072445_c2d126bdee_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1597072445_c2d126bdee_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1597072445_c2d126bdee_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy()
    {
        // Unregistering, removing the pending fallback and cancelling the look-up keep late
        // callbacks from showing dialogs on a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        removeTrackInfoFallback();
        cancelTrackInfoLookUp();
        super.onDestroy();
    }

    /**
     * No playlist file could be loaded: expand the shipped playlist from its four arrays and save
     * it, so that the next start loads it.
     */
    private void expandShippedPlaylist()
    {
        Audioplayer_1597072445_c2d126bdee_PlaylistManager.setCurrentPlaylist(
                new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
        Intent intent = new Intent(Audioplayer_1597072445_c2d126bdee_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1597072445_c2d126bdee_PlaylistManager.class);
        intent.putExtra(Audioplayer_1597072445_c2d126bdee_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1597072445_c2d126bdee_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1597072445_c2d126bdee_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1597072445_c2d126bdee_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1597072445_c2d126bdee_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audioplayer_1597072445_c2d126bdee_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * Shows the item's info once it is read, or why it can't be.
     */
    void pickTrack(AudioItem item)
    {
        // infoError is cleared first, so an error from an earlier track is not shown for this one.
        infoError = null;
        // The last argument shows infoError only if an ERROR_UNREADABLE or ERROR_NO_FILE error has
        // set it; otherwise it leaves the view as it is.
        itemInfoLoader.load(item.path, new ItemInfoListener(item), new Runnable() {
            @Override
            public void run() {
                if (infoError != null) {
                    trackInfoView.setText(infoError);
                }
            }
        });
    }

    /**
     * Shows dialog 3 while the track's artist, album and genre are looked up, then dialog 2 with
     * them, or with the title and path alone when no answer comes in time.
     */
    void showTrackInfo(AudioItem item)
    {
        // A second long press first clears the earlier look-up and its fallback, so only the
        // newest item's look-up stays pending.
        removeTrackInfoFallback();
        cancelTrackInfoLookUp();
        trackInfoReady = false;
        showDialog(3);
        trackInfoLookUp = itemInfoLoader.loadTrackInfo(item.path, new TrackInfoCallback(item));
        // A null task means no look-up was started. TrackInfoUnavailable is posted rather than run
        // now, so dialog 3 is removed on a later turn of the main loop.
        if (trackInfoLookUp == null)
        {
            handler.post(new TrackInfoUnavailable());
            return;
        }
        trackInfoFallback = new TrackInfoFallback(item);
        // Five seconds later, TrackInfoFallback shows dialog 2 without metadata, unless
        // TrackInfoCallback has removed the fallback first.
        handler.postDelayed(trackInfoFallback, TRACK_INFO_TIMEOUT_MILLIS);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once and then reused by id, which is why the track fields
        // are only taken up again after removeTrackInfoDialog drops dialog 2.
        if (id == 2)
        {
            return new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(getString(R.string.track_info, trackTitle, trackArtist, trackAlbum, trackGenre,
                            trackComment, trackPath))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3)
        {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.looking_up_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Bound to one item. Results are shown together with that item.
     */
    private final class ItemInfoListener implements ItemInfoLoader.Listener
    {
        final AudioItem item;

        ItemInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onLoaded(ItemInfo info)
        {
            showItemInfo(item, info);
        }

        @Override
        public final void onError(String message, int errorCode)
        {
            // Only ERROR_UNREADABLE and ERROR_NO_FILE record the message. Every other code is
            // ignored.
            if ((errorCode == ItemInfoLoader.ERROR_UNREADABLE) || (errorCode == ItemInfoLoader.ERROR_NO_FILE))
                infoError = message;
        }
    }

    private final class TrackInfoCallback implements ResultCallback
    {
        final AudioItem item;

        TrackInfoCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo trackInfo)
        {
            // Dialog 3 is removed before dialog 2 is shown at the end.
            removeDialog(3);
            // Removing the fallback keeps it from showing dialog 2 a second time after this
            // result.
            removeTrackInfoFallback();
            trackTitle = item.title;
            // A null trackInfo leaves artist, album and genre empty rather than null.
            if (trackInfo != null)
            {
                trackArtist = trackInfo.artist;
                trackAlbum = trackInfo.album;
                trackGenre = trackInfo.genre;
            }
            else
            {
                trackArtist = "";
                trackAlbum = "";
                trackGenre = "";
            }
            // The comment is always cleared, whatever the lookup returned.
            trackComment = "";
            trackPath = item.path;
            removeTrackInfoDialog();
            // Here the flag is set before cancelTrackInfoLookUp runs. TrackInfoFallback calls
            // cancelTrackInfoLookUp first.
            trackInfoReady = true;
            cancelTrackInfoLookUp();
            showDialog(2);
        }
    }

    private final class TrackInfoFallback implements Runnable
    {
        final AudioItem item;

        TrackInfoFallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void run()
        {
            removeDialog(3);
            // removeTrackInfoFallback only clears the field here, because this Runnable has
            // already been taken off the Handler's queue.
            removeTrackInfoFallback();
            cancelTrackInfoLookUp();
            // This gives the same track state as a null lookup result: title and path come from
            // the item and the metadata is empty.
            trackTitle = item.title;
            trackArtist = "";
            trackAlbum = "";
            trackGenre = "";
            trackComment = "";
            trackPath = item.path;
            removeTrackInfoDialog();
            trackInfoReady = true;
            showDialog(2);
        }
    }

    private final class TrackInfoUnavailable implements Runnable
    {
        @Override
        public final void run()
        {
            removeDialog(3);
            // Dialog 3 is removed and dialog 2 is not shown.
            Toast.makeText(Audioplayer_1597072445_c2d126bdee.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The list starts empty and is replaced as a whole by the receiver, followed by
         * notifyDataSetChanged; the list itself is never changed here.
         */
        List<AudioItem> tracks = Collections.emptyList();

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is needed.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // item is final so the listeners keep the track at this position. Rebinding a recycled
            // view replaces both listeners.
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickTrack(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showTrackInfo(item);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }
    }
}
