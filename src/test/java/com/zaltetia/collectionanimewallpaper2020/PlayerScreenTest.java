/*
 * Drives the player Activity through Robolectric with the shipped four-track playlist and checks
 * what its track list, info line, dialogs and toasts show. It also checks how the Activity hands
 * playlists to and from its playlist manager. Each test calls startScreen first, which builds the
 * Activity and waits until all four rows exist. trackPath and the metadata shadows depend on the
 * static playlist that this start leaves behind. The player's static playlist and the manager's
 * current playlist are shared state, so they are cleared before every test, and the Activity and
 * host are torn down after it.
 */
package com.zaltetia.collectionanimewallpaper2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Expected row texts in shipped order; the length of this array, four, is also the row count
     * every start waits for.
     */
    private static final String[] TITLES = { "Sakura Morning", "Neon City", "Summer Festival", "Starlit Sky" };

    /**
     * Only these three manager broadcasts are recorded, so host.last and awaitBroadcast can only
     * ever see them.
     */
    private final AndroidHost host = new AndroidHost().record(
            Audioplayer_1597072445_c2d126bdee_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
            Audioplayer_1597072445_c2d126bdee_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
            Audioplayer_1597072445_c2d126bdee_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    private ActivityController<Audioplayer_1597072445_c2d126bdee> controller;

    @Before
    public void forgetPlaylists()
    {
        // Both statics outlive a single Activity; if they were left set, a test would start from
        // the previous test's playlist instead of the shipped one.
        Audioplayer_1597072445_c2d126bdee.playlist = null;
        Audioplayer_1597072445_c2d126bdee_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void shutdown()
    {
        // Null when a test failed before calling startScreen, in which case there is nothing to
        // destroy.
        if (controller != null)
        {
            controller.destroy();
        }
        host.shutdown();
    }

    /** Starts the player screen and waits until its list shows the playlist's tracks. */
    private RecyclerView startScreen()
    {
        controller = Robolectric.buildActivity(Audioplayer_1597072445_c2d126bdee.class).setup();
        final RecyclerView list = controller.get().findViewById(R.id.track_list);
        // Waiting for the row count, and not only for setup, covers a playlist that arrives after
        // the Activity has resumed.
        host.await(() -> list.getChildCount() == TITLES.length);
        return list;
    }

    private String trackPath(int index)
    {
        // Valid only after startScreen, because it reads the static playlist that starting the
        // screen fills in.
        return Audioplayer_1597072445_c2d126bdee.playlist.tracks.get(index).path;
    }

    @Test
    public void startShowsTheShippedTracksThenLoadsThemFromTheSavedFile()
    {
        RecyclerView list = startScreen();
        for (int i = 0; i < TITLES.length; i++)
        {
            assertEquals(TITLES[i], ((TextView) list.getChildAt(i)).getText().toString());
        }
        // The first start must have saved the playlist before the second start can read it back
        // from the file.
        host.awaitBroadcast(Audioplayer_1597072445_c2d126bdee_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        controller.destroy();
        forgetPlaylists();
        // Cleared so the null check on the expanded broadcast below sees only what the second
        // start sent.
        host.broadcasts.clear();

        list = startScreen();
        assertEquals(TITLES[3], ((TextView) list.getChildAt(3)).getText().toString());
        // FRESH together with no expanded broadcast shows that the second start read the saved
        // file instead of expanding the shipped arrays again.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1597072445_c2d126bdee_PlaylistManager.readStatus(controller.get()));
        assertNull(host.last(Audioplayer_1597072445_c2d126bdee_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED));
    }

    @Test
    @Config(qualifiers = "w640dp-h470dp-mdpi")
    public void gridTakesTheSpanCountComputedForItsWidth()
    {
        // At mdpi one dp is one pixel, so the w640dp qualifier gives a list 640 px wide.
        RecyclerView list = startScreen();
        // 320dp reference over 2 columns aims at 160 px columns: 640 px hold 4.
        assertEquals(640, list.getWidth());
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        // Attached again, the grid starts over from its own span count, not from the 4 it set.
        ViewGroup parent = (ViewGroup) list.getParent();
        // Removing and re-adding the list detaches and reattaches it, which is the case where the
        // span count could fall back.
        parent.removeView(list);
        parent.addView(list);
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void pickingATrackShowsItsInfoOrWhyItCannot()
    {
        RecyclerView list = startScreen();
        // Duration metadata is in milliseconds, and the info line is expected to show it in
        // seconds: 61000 ms becomes "61 s".
        ShadowMediaMetadataRetriever.addMetadata(trackPath(0), MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
        ShadowMediaMetadataRetriever.addMetadata(trackPath(0), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/mpeg");
        // Track 1 throws once its data source is set; the exception is keyed by a DataSource,
        // while the metadata above is keyed by the plain path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(trackPath(1)), new IllegalArgumentException());
        final TextView info = controller.get().findViewById(R.id.track_info);

        list.getChildAt(0).performClick();
        host.await(() -> "Sakura Morning: 61 s, audio/mpeg".equals(info.getText().toString()));

        list.getChildAt(1).performClick();
        host.await(() -> "This track cannot be read".equals(info.getText().toString()));
        // The error text is also kept on the Activity in infoError, not only shown on screen.
        assertEquals("This track cannot be read", controller.get().infoError);
    }

    @Test
    public void longPressShowsTheTrackInfoDialog()
    {
        RecyclerView list = startScreen();
        ShadowMediaMetadataRetriever.addMetadata(trackPath(2), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Taiko Group");
        ShadowMediaMetadataRetriever.addMetadata(trackPath(2), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Matsuri");
        // No title or comment metadata is set, so the dialog takes the title from the playlist and
        // leaves Comment empty.
        ShadowMediaMetadataRetriever.addMetadata(trackPath(2), MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");

        list.getChildAt(2).performLongClick();
        // trackInfoReady tells the test that the lookup finished and the dialog is up.
        host.await(() -> controller.get().trackInfoReady);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Title: Summer Festival\nArtist: Taiko Group\nAlbum: Matsuri\nGenre: Folk\nComment: \nPath: "
                + trackPath(2), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void trackInfoFallsBackToTitleAndPathWhenNoAnswerComesInTime()
    {
        RecyclerView list = startScreen();
        // A no-op executor means the background lookup never runs, so only the timed fallback can
        // answer.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });

        list.getChildAt(1).performLongClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Advancing the main looper by five seconds lets the pending fallback fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // The progress dialog registered under id 3 must be gone once the fallback dialog is
        // shown.
        assertNull(shadowOf(controller.get()).getDialogById(3));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no metadata, every field except title and path comes out blank.
        assertEquals("Title: Neon City\nArtist: \nAlbum: \nGenre: \nComment: \nPath: " + trackPath(1),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void trackInfoThatCannotBeLookedUpShowsAToast()
    {
        startScreen();
        // A hand-built item that the lookup cannot resolve, passed straight to showTrackInfo
        // instead of through a long press.
        controller.get().showTrackInfo(new AudioItem("", "No file", null, null));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Idling the main looper lets the failed lookup report back.
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(controller.get()).getDialogById(3));
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // The flag stays false on failure, so it is set only when an info dialog is actually
        // shown.
        assertFalse(controller.get().trackInfoReady);
    }

    @Test
    public void managersHandThePlayerTheLoadedOrExpandedPlaylist()
    {
        startScreen();
        Playlist expanded = Audioplayer_1597072445_c2d126bdee_PlaylistManager.getCurrentPlaylist();
        // After start, the manager and the player must hold the very same Playlist object.
        assertSame(expanded, Audioplayer_1597072445_c2d126bdee.playlist);
        assertEquals(4, expanded.tracks.size());
        // Waiting for the save ensures PLAYLIST_FILE exists before the explicit load below.
        host.awaitBroadcast(Audioplayer_1597072445_c2d126bdee_PlaylistManager.BROADCAST_PLAYLIST_SAVED);

        host.broadcasts.clear();
        // Loading through the manager's own intent replaces the player's playlist with a new
        // object read from the file.
        host.start(Audioplayer_1597072445_c2d126bdee_PlaylistManager.createLoadIntent(host.context,
                Audioplayer_1597072445_c2d126bdee.PLAYLIST_FILE));
        host.awaitBroadcast(Audioplayer_1597072445_c2d126bdee_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        Playlist loaded = Audioplayer_1597072445_c2d126bdee.playlist;
        assertNotSame(expanded, loaded);
        // The manager's current playlist is updated to that same new object.
        assertSame(Audioplayer_1597072445_c2d126bdee_PlaylistManager.getCurrentPlaylist(), loaded);
    }
}
