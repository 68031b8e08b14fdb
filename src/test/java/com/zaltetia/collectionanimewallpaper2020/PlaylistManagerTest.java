/*
 * Runs one test suite against two playlist manager services, each identified by class name and by
 * the name of its static playlist accessor pair. Everything manager-specific is reached by
 * reflection. Action, extra and broadcast names come from the class's static String constants, and
 * the getter, setter and readStatus are looked up by name and made accessible. Each test sets the
 * static playlist, sends intents to the service through the host and waits for the broadcast that
 * answers them. It then checks the broadcast extras, the stored status and the playlist read back,
 * and the playlist is cleared before every test so no state crosses over.
 */
package com.zaltetia.collectionanimewallpaper2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Both playlist managers, each driven by intents as the app sends them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The first column is also used as the test name, so a failure names the manager that broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers()
    {
        return Arrays.asList(new Object[][] {
                { "Audioplayer_1597072445_c2d126bdee_PlaylistManager", "CurrentPlaylist" },
                { "Audioplayer_1597069614_83429e07e7_PlaylistManager", "LoadedPlaylist" } });
    }

    private final Class<?> manager;
    private final String playlistAccessor;
    private final AndroidHost host;

    /**
     * managerName is a simple class name in this test's own package; playlistAccessor is the
     * suffix of the get/set pair, e.g. CurrentPlaylist gives getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    public PlaylistManagerTest(String managerName, String playlistAccessor) throws ClassNotFoundException
    {
        this.manager = Class.forName(getClass().getPackage().getName() + "." + managerName);
        this.playlistAccessor = playlistAccessor;
        // Broadcast names are read from the manager's own constants, so both managers must declare
        // all five, and only these five are recorded.
        host = new AndroidHost().record(constant("BROADCAST_PLAYLIST_LOADED"), constant("BROADCAST_PLAYLIST_NOT_LOADED"),
                constant("BROADCAST_PLAYLIST_EXPANDED"), constant("BROADCAST_PLAYLIST_SAVED"), constant("BROADCAST_ERROR"));
    }

    @Before
    public void forgetPlaylist() throws Exception
    {
        setPlaylist(null);
    }

    @After
    public void shutdown()
    {
        host.shutdown();
    }

    private String constant(String name)
    {
        // Reads a static field by name; every action, extra and broadcast name in these tests
        // comes through here.
        return ReflectionHelpers.getStaticField(manager, name);
    }

    private Playlist playlist() throws Exception
    {
        // The getter is invoked with a null receiver, so it must be static and take no arguments.
        Method getter = manager.getDeclaredMethod("get" + playlistAccessor);
        getter.setAccessible(true);
        return (Playlist) getter.invoke(null);
    }

    private void setPlaylist(Playlist playlist) throws Exception
    {
        Method setter = manager.getDeclaredMethod("set" + playlistAccessor, Playlist.class);
        setter.setAccessible(true);
        setter.invoke(null, playlist);
    }

    private PlaylistStatus readStatus() throws Exception
    {
        // Looked up with exactly a ContextWrapper parameter; a readStatus declared with any other
        // context type would not be found.
        Method readStatus = manager.getDeclaredMethod("readStatus", android.content.ContextWrapper.class);
        readStatus.setAccessible(true);
        return (PlaylistStatus) readStatus.invoke(null, host.context);
    }

    private Intent intent(String action, String filename)
    {
        // An explicit intent aimed at the manager class; a null filename leaves EXTRA_FILENAME out
        // entirely, which the error tests rely on.
        Intent intent = new Intent(constant(action), null, host.context, manager);
        if (filename != null)
        {
            intent.putExtra(constant("EXTRA_FILENAME"), filename);
        }
        return intent;
    }

    /** Sends the intent and returns the broadcast of that name that answers it. */
    private Intent send(Intent intent, String broadcast)
    {
        // Clearing first ensures the awaited broadcast is the one this intent caused, not one left
        // over from an earlier send.
        host.broadcasts.clear();
        host.start(intent);
        return host.awaitBroadcast(constant(broadcast));
    }

    private static Playlist withMetadata(Playlist.PlaylistBuilder builder)
    {
        builder.description = "Tracks for the wallpapers";
        builder.artworkUri = "https://example.com/art.png";
        builder.author = "Zaltetia";
        builder.genre = "Soundtrack";
        return builder.build();
    }

    private static void assertMetadataKept(Playlist playlist)
    {
        assertEquals("Tracks for the wallpapers", playlist.description);
        assertEquals("https://example.com/art.png", playlist.artworkUri);
        assertEquals("Zaltetia", playlist.author);
        assertEquals("Soundtrack", playlist.genre);
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception
    {
        // addTracks takes four parallel arrays with one entry per track, in the order path, title,
        // description, track type; index 1 gives b.mp3, B, second, voice.
        setPlaylist(withMetadata(new Playlist.PlaylistBuilder("pl", "Wallpaper tracks").addTracks(
                new String[] { "a.mp3", "b.mp3" }, new String[] { "A", "B" }, new String[] { "first", "second" },
                new String[] { "music", "voice" })));
        send(intent("ACTION_SAVE", "saved.pl"), "BROADCAST_PLAYLIST_SAVED");
        // Clearing the in-memory playlist forces the assertions below to see only what was read
        // from the file.
        setPlaylist(null);

        Intent loaded = send(intent("ACTION_LOAD", "saved.pl"), "BROADCAST_PLAYLIST_LOADED");

        assertEquals("pl", loaded.getStringExtra(constant("EXTRA_PLAYLIST_ID")));
        assertEquals(PlaylistStatus.FRESH, readStatus());
        Playlist playlist = playlist();
        assertEquals("Wallpaper tracks", playlist.title);
        assertMetadataKept(playlist);
        AudioItem second = playlist.tracks.get(1);
        assertEquals(Arrays.asList("b.mp3", "B", "second", "voice"),
                Arrays.asList(second.path, second.title, second.description, second.trackType));
        assertEquals(2, playlist.tracks.size());
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception
    {
        // A file that was never saved answers with NOT_LOADED and status NOT_FOUND, not with an
        // error.
        Intent missing = send(intent("ACTION_LOAD", "missing.pl"), "BROADCAST_PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(constant("EXTRA_STATUS")));

        setPlaylist(new Playlist("pl", "Wallpaper tracks"));
        send(intent("ACTION_SAVE", "old.pl"), "BROADCAST_PLAYLIST_SAVED");
        // Sleeping 20 ms against a 10 ms maximum age makes the saved file at least twice too old,
        // so the load reports STALE.
        Thread.sleep(20L);
        Intent load = intent("ACTION_LOAD", "old.pl").putExtra(constant("EXTRA_MAX_AGE_MILLISECS"), 10L);
        Intent stale = send(load, "BROADCAST_PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(constant("EXTRA_STATUS")));

        // An empty file name counts as an error, not a missing file: it answers on BROADCAST_ERROR
        // with ERROR_LOADING.
        Intent unnamed = send(intent("ACTION_LOAD", ""), "BROADCAST_ERROR");
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(constant("EXTRA_STATUS")));
    }

    @Test
    public void expandBuildsTracksFromStringArraysAndSaves() throws Exception
    {
        setPlaylist(withMetadata(new Playlist.PlaylistBuilder("pl", "Wallpaper tracks")));
        // Each extra names a string-array resource, and the same index across the arrays makes one
        // track. The save flag makes the service write expanded.pl after expanding.
        Intent expand = intent("ACTION_EXPAND", "expanded.pl")
                .putExtra(constant("EXTRA_FILES_RES_ID"), R.array.playlist_files)
                .putExtra(constant("EXTRA_TITLES_RES_ID"), R.array.playlist_titles)
                .putExtra(constant("EXTRA_DESCRIPTIONS_RES_ID"), R.array.playlist_descriptions)
                .putExtra(constant("EXTRA_TRACK_TYPES_RES_ID"), R.array.playlist_track_types)
                .putExtra(constant("EXTRA_SAVE_AFTER_EXPANDING"), true);

        // Saving comes after expanding, so the expanded broadcast is already recorded by the time
        // the saved one arrives.
        send(expand, "BROADCAST_PLAYLIST_SAVED");

        assertEquals("pl", host.last(constant("BROADCAST_PLAYLIST_EXPANDED")).getStringExtra(constant("EXTRA_PLAYLIST_ID")));
        Playlist playlist = playlist();
        assertMetadataKept(playlist);
        assertEquals(4, playlist.tracks.size());
        assertEquals("Starlit Sky", playlist.tracks.get(3).title);
        assertEquals("https://example.com/audio/starlit_sky.mp3", playlist.tracks.get(3).path);
        // Whichever manager does the expand, the result is also handed to the player screen's
        // static playlist as the same object.
        assertSame(playlist, Audioplayer_1597072445_c2d126bdee.playlist);
        assertTrue(host.context.getFileStreamPath("expanded.pl").exists());

        setPlaylist(null);
        // With no playlist and no file name, expanding fails with ERROR_EXPANDING.
        Intent error = send(intent("ACTION_EXPAND", null), "BROADCAST_ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(constant("EXTRA_STATUS")));
    }

    @Test
    public void saveWithoutFileNameFails() throws Exception
    {
        setPlaylist(new Playlist("pl", "Wallpaper tracks"));
        // Without EXTRA_FILENAME the save fails, and the failure is also stored, as readStatus
        // shows below.
        Intent error = send(intent("ACTION_SAVE", null), "BROADCAST_ERROR");
        assertEquals("ERROR_SAVING", error.getStringExtra(constant("EXTRA_STATUS")));
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus());
    }

    @Test
    public void cancelStopsQueuedLoadAndExpand() throws Exception
    {
        // This first send starts the service, so host.service can hand back its instance and its
        // worker looper.
        send(intent("ACTION_LOAD", "missing.pl"), "BROADCAST_PLAYLIST_NOT_LOADED");
        Looper worker = ReflectionHelpers.getField(host.service((Class<IntentService>) manager), "mServiceLooper");
        // Pausing the IntentService worker looper keeps the load and the expand queued while the
        // cancel arrives.
        shadowOf(worker).pause();
        setPlaylist(new Playlist("pl", "Wallpaper tracks"));
        host.broadcasts.clear();
        host.start(intent("ACTION_LOAD", "missing.pl"));
        host.start(intent("ACTION_EXPAND", null));
        // The cancel is sent last, yet it must stop both queued intents.
        host.start(intent("ACTION_CANCEL", null));
        shadowOf(worker).unPause();

        final List<String> statuses = new ArrayList<String>();
        // The list is rebuilt on each check because broadcasts may keep arriving between checks;
        // the wait ends once there are two statuses.
        host.await(() -> {
            statuses.clear();
            for (Intent broadcast : host.broadcasts) {
                statuses.add(broadcast.getStringExtra(constant("EXTRA_STATUS")));
            }
            return statuses.size() == 2;
        });
        // The order follows the queue, since the load was queued before the expand.
        assertEquals(Arrays.asList("CANCELLED_LOADING", "CANCELLED_EXPANDING"), statuses);
        // A cancelled load sends no NOT_LOADED broadcast, even though its file is missing.
        assertNull(host.last(constant("BROADCAST_PLAYLIST_NOT_LOADED")));
    }
}
