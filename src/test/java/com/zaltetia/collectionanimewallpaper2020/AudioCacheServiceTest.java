/*
 * Tests AudioCacheService end to end under Robolectric. AndroidHost delivers intents, runs the
 * looper and records the service's local broadcasts, while an HttpServer on a loopback port serves
 * the audio the service downloads. Each test sends actions such as DOWNLOAD, DELETE, SAVE_CACHE
 * and LOAD_CACHE, or calls the service and its bound controller. It then waits on broadcasts, item
 * states or files and checks the results, including cache files in app storage. The release latch
 * holds the slow response halfway so tests can act while a download is in flight.
 */
package com.zaltetia.collectionanimewallpaper2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** AudioCacheService driven by intents and by a bound client, downloading from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.zaltetia.collectionanimewallpaper2020.";

    /**
     * The actions are registered when the test instance is made, before any service starts, so no
     * broadcast is missed.
     */
    private final AndroidHost host = new AndroidHost().record(broadcast("DOWNLOADED"), broadcast("ALREADY_IN_CACHE"),
            broadcast("ERROR"), broadcast("DELETED"), broadcast("SAVED"), broadcast("LOADED"), broadcast("STATUS_CHANGE"));
    /**
     * Incremented on the server's threads, hence atomic.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Counted down by a test or by shutdown. Until then every slow.mp3 response waits after its
     * first half.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because a server thread writes it and the test thread reads it.
     */
    private volatile String acceptHeader;
    private HttpServer server;

    /**
     * Serves 32768 bytes of audio/mpeg; slow.mp3 stops after the first half until release,
     * missing.mp3 answers 404 and page.mp3 is text/html.
     */
    @Before
    public void startServer() throws IOException
    {
        // Port 0 lets the system pick a free port, which url reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.mp3")) {
                // A length of -1 means no response body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length of 32768 is the total the service sees for the download. The
            // handler then writes it as two halves of 16384 bytes.
            exchange.sendResponseHeaders(200, 32768);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[16384]);
                out.flush();
                if (path.equals("/slow.mp3")) {
                    // Waits at most ten seconds, so a test that never releases the latch still
                    // lets the handler finish.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[16384]);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        // A thread pool lets other requests be served while a slow.mp3 handler is blocked.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        for (String name : new String[] { "one.cache", "a.cache", "b.cache" })
        {
            // putCacheMap is static, so what it holds is not tied to one service instance. Null is
            // put under each cache file name these tests use before every test.
            AudioCacheService.putCacheMap(name, null);
        }
    }

    @After
    public void shutdown()
    {
        // Frees a slow response that is still blocked so its handler thread can finish. stop(0)
        // does not wait for open exchanges.
        release.countDown();
        host.shutdown();
        server.stop(0);
    }

    private static String broadcast(String name)
    {
        return PREFIX + "AudioCache.broadcast." + name;
    }

    private static String extra(String name)
    {
        return PREFIX + "extra." + name;
    }

    private String url(String name)
    {
        return "http://localhost:" + server.getAddress().getPort() + "/" + name;
    }

    private AudioCacheService send(String action, String fromUri)
    {
        // The explicit component sends the intent through host.start, which reuses the single
        // AudioCacheService instance.
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, host.context, AudioCacheService.class);
        return host.start(intent.putExtra(extra("FROM_URI"), fromUri));
    }

    private AudioCacheService service()
    {
        // Sends START with no extras, to create the running instance or fetch it.
        return host.start(new Intent(PREFIX + "AudioCache.action.START", null, host.context, AudioCacheService.class));
    }

    private AudioCacheService download(String fromUri)
    {
        final AudioCacheService service = send("DOWNLOAD", fromUri);
        // Returns once hasItem is true for fromUri, which these tests take as the sign the
        // download finished.
        host.await(() -> service.hasItem(fromUri));
        return service;
    }

    private Notification notification()
    {
        NotificationManager manager = (NotificationManager) host.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification with that id is posted, including after it has been cancelled.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    private void writeCacheFile(String fileName, String... keys) throws IOException
    {
        // Marks every key READY and writes the map over any file of that name, giving the service
        // a cache file with exactly those entries.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        for (String key : keys)
        {
            map.setState(key, CacheItem.DownloadState.READY);
        }
        try (OutputStream out = host.context.openFileOutput(fileName, Context.MODE_PRIVATE))
        {
            map.write(out);
        }
    }

    private AudioCacheMap readCacheFile(String fileName) throws IOException
    {
        try (InputStream in = host.context.openFileInput(fileName))
        {
            return AudioCacheMap.read(in, AudioCacheService.getMaxCacheSize());
        }
    }

    @Test
    public void downloadFetchesOnceThenAnswersFromCacheUnlessOverwritten()
    {
        final String uri = url("slow.mp3");
        final AudioCacheService service = send("DOWNLOAD", uri);
        // Progress 16384 means the first half has arrived and the server is blocked before the
        // second half.
        host.await(() -> notification() != null && notification().extras.getInt(Notification.EXTRA_PROGRESS) == 16384);
        // The maximum comes from the 32768 Content-Length.
        assertEquals(32768, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        release.countDown();
        Intent downloaded = host.awaitBroadcast(broadcast("DOWNLOADED"));

        String path = service.getItemPath(uri);
        assertEquals(path, downloaded.getStringExtra(extra("TO_PATH")));
        assertEquals(32768, new File(path).length());
        assertEquals(CacheItem.DownloadState.DOWNLOADED, service.getItem(uri).state);
        assertEquals("audio/*", acceptHeader);
        // When its only download finishes, the service leaves the foreground and removes the
        // notification.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(notification());

        // A second DOWNLOAD of the same URI is answered from the cache: ALREADY_IN_CACHE with the
        // same path, and the server still saw only one request.
        send("DOWNLOAD", uri);
        assertEquals(path, host.awaitBroadcast(broadcast("ALREADY_IN_CACHE")).getStringExtra(extra("TO_PATH")));
        assertEquals(1, requests.get());

        // Cleared so that the awaitBroadcast below can't match the earlier DOWNLOADED.
        host.broadcasts.clear();
        // OVERWRITE forces a new fetch. The latch is already open, so nothing blocks it, and the
        // file lands at a different path.
        host.start(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, host.context, AudioCacheService.class)
                .putExtra(extra("FROM_URI"), uri).putExtra(extra("OVERWRITE"), true));
        host.awaitBroadcast(broadcast("DOWNLOADED"));
        assertEquals(2, requests.get());
        assertNotEquals(path, service.getItemPath(uri));
        assertTrue(new File(service.getItemPath(uri)).exists());
        assertNull(notification());
    }

    @Test
    public void cancelStopsARunningDownload()
    {
        final String uri = url("slow.mp3");
        final AudioCacheService service = send("DOWNLOAD", uri);
        // DOWNLOADING is reached while the server holds the response halfway.
        host.await(() -> service.getItem(uri).state == CacheItem.DownloadState.DOWNLOADING);

        service.cancelDownload(uri);
        host.await(() -> true); // hands the CANCEL to FileDownloader
        // Unblocks the server so the request completes. The item must still end CANCELLED.
        release.countDown();

        host.await(() -> service.getItem(uri).state == CacheItem.DownloadState.CANCELLED);
        // A cancelled download leaves nothing for hasItem and no temporary file.
        assertFalse(service.hasItem(uri));
        assertFalse(new File(service.getItemTempPath(uri)).exists());
    }

    @Test
    public void failedDownloadsAreErrors()
    {
        final AudioCacheService service = send("DOWNLOAD", url("missing.mp3"));
        Intent error = host.awaitBroadcast(broadcast("ERROR"));
        // The ERROR broadcast carries the failure text in the FILE extra.
        assertEquals("HTTP 404 Not Found", error.getStringExtra(extra("FILE")));
        assertEquals(CacheItem.DownloadState.ERROR, service.getItem(url("missing.mp3")).state);

        host.broadcasts.clear();
        send("DOWNLOAD", url("page.mp3"));
        error = host.awaitBroadcast(broadcast("ERROR"));
        // A 200 reply is still rejected when its Content-Type is not audio, and no item is added.
        assertEquals("Unacceptable content type text/html; charset=utf-8", error.getStringExtra(extra("FILE")));
        assertEquals(CacheItem.DownloadState.ERROR, service.getItem(url("page.mp3")).state);
        assertFalse(service.hasItem(url("page.mp3")));
    }

    @Test
    public void deleteRemovesTheCachedFile()
    {
        String uri = url("track.mp3");
        AudioCacheService service = download(uri);
        File file = new File(service.getItemPath(uri));
        assertTrue(file.exists());

        send("DELETE", uri);
        // DELETED names the URI in FROM_URI.
        assertEquals(uri, host.awaitBroadcast(broadcast("DELETED")).getStringExtra(extra("FROM_URI")));
        assertFalse(file.exists());
        assertFalse(service.hasItem(uri));
        // The item outlives the delete, with state READY, while hasItem reports false.
        assertEquals(CacheItem.DownloadState.READY, service.getItem(uri).state);
    }

    @Test
    public void savedCacheLoadsBackFromDisk() throws IOException
    {
        AudioCacheService service = service();
        // a.mp3 is QUEUED in the cache used before any file is chosen. SAVE_CACHE then writes it
        // to one.cache.
        service.setItemState("https://example.com/a.mp3", CacheItem.DownloadState.QUEUED);
        host.start(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, host.context, AudioCacheService.class)
                .putExtra(extra("FILENAME"), "one.cache"));
        host.awaitBroadcast(broadcast("SAVED"));
        // Destroys the instance so the next start creates a new one. Null is then put under
        // one.cache, so the new instance has to read the file SAVE_CACHE wrote.
        host.stop(AudioCacheService.class);
        AudioCacheService.putCacheMap("one.cache", null);

        final AudioCacheService restarted = service();
        // The new instance does not report a.mp3 as ready before a file is chosen.
        assertFalse(restarted.isItemReady("https://example.com/a.mp3"));
        restarted.setItemState("https://example.com/c.mp3", CacheItem.DownloadState.READY);
        restarted.switchCache("one.cache");
        host.awaitBroadcast(broadcast("LOADED"));
        assertEquals(CacheItem.DownloadState.QUEUED, restarted.getItem("https://example.com/a.mp3").state);
        // The entries of the unnamed cache in memory are merged into the first file chosen.
        assertTrue(restarted.isItemReady("https://example.com/c.mp3"));

        // Rewrites one.cache so it holds only b.mp3.
        writeCacheFile("one.cache", "https://example.com/b.mp3");
        host.broadcasts.clear();
        // LOAD_CACHE with no FILENAME reloads the file in use, one.cache. Entries already in
        // memory stay, so a.mp3 remains ready although the file no longer lists it.
        host.start(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, host.context, AudioCacheService.class));
        host.awaitBroadcast(broadcast("LOADED"));
        assertTrue(restarted.isItemReady("https://example.com/b.mp3"));
        assertTrue(restarted.isItemReady("https://example.com/a.mp3"));

        host.start(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, host.context, AudioCacheService.class)
                .putExtra(extra("FILENAME"), "missing.cache"));
        // A file that doesn't exist gives ERROR with an empty FILE extra.
        assertEquals("", host.awaitBroadcast(broadcast("ERROR")).getStringExtra(extra("FILE")));
    }

    @Test
    public void switchingSavesTheOldCacheAndMergingFoldsAnotherFileIn() throws IOException
    {
        // b.cache is written first so that switching to it has entries to load.
        writeCacheFile("b.cache", "https://example.com/b.mp3");
        AudioCacheService service = service();
        // a.cache is made current before a.mp3 is set, so the entry belongs to a.cache.
        service.switchCache("a.cache");
        service.setItemState("https://example.com/a.mp3", CacheItem.DownloadState.READY);

        service.switchCache("b.cache");
        // Switching saves the current file and loads the next one. Both SAVED and LOADED are
        // awaited, in either order, before a.cache is read.
        host.await(() -> host.last(broadcast("SAVED")) != null && host.last(broadcast("LOADED")) != null);
        assertTrue(readCacheFile("a.cache").contains("https://example.com/a.mp3"));
        assertTrue(service.isItemReady("https://example.com/b.mp3"));
        // After the switch only b.cache's entries are ready in memory.
        assertFalse(service.isItemReady("https://example.com/a.mp3"));

        host.broadcasts.clear();
        // mergeAndDeleteFile loads a.cache into the current cache, announces LOADED with its name
        // and removes the file. The removal is awaited rather than checked once.
        service.mergeAndDeleteFile("a.cache");
        assertEquals("a.cache", host.awaitBroadcast(broadcast("LOADED")).getStringExtra(extra("FILENAME")));
        assertTrue(service.isItemReady("https://example.com/a.mp3"));
        assertTrue(service.isItemReady("https://example.com/b.mp3"));
        host.await(() -> !host.context.getFileStreamPath("a.cache").exists());
    }

    @Test
    public void completionForAnotherCacheFileGoesIntoThatFile() throws IOException
    {
        final String uri = url("slow.mp3");
        AudioCacheService service = service();
        service.switchCache("a.cache");
        // The download starts while a.cache is current.
        service.download(uri);
        host.await(() -> service.getItem(uri).state == CacheItem.DownloadState.DOWNLOADING);
        // The switch happens while the server holds the response, so the download finishes after
        // b.cache has become current.
        service.switchCache("b.cache");
        host.awaitBroadcast(broadcast("SAVED"));

        release.countDown();
        String path = host.awaitBroadcast(broadcast("DOWNLOADED")).getStringExtra(extra("TO_PATH"));
        // The finished download was recorded in a.cache on disk, with its path and DOWNLOADED
        // state, not in the current b.cache.
        CacheItem item = readCacheFile("a.cache").getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(path, item.path);
        assertEquals(CacheItem.DownloadState.DOWNLOADED, item.state);
        assertFalse(service.isItemReady(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void boundClientReadsAndSetsItemsAndHearsStatusChanges()
    {
        AudioCacheService service = service();
        @SuppressWarnings("unchecked")
        AudioCacheController controller = ((ServiceBinder<AudioCacheController>) service.onBind(new Intent())).getService();
        final List<String> heard = new ArrayList<String>();
        // Each status callback is recorded as the URI and the state joined by a space.
        controller.setStatusListener((fromPath, state) -> heard.add(fromPath + " " + state));

        controller.updateItemState("https://example.com/c.mp3", 40, CacheItem.DownloadState.DOWNLOADING);
        controller.setItemFlag("https://example.com/c.mp3", true);

        // Only updateItemState reached the listener; setItemFlag made no status call.
        assertEquals(List.of("https://example.com/c.mp3 DOWNLOADING"), heard);
        assertEquals(40, controller.getItem("https://example.com/c.mp3").progress);
        assertTrue(controller.hasItem("https://example.com/c.mp3"));
        assertFalse(controller.hasItem("https://example.com/d.mp3"));
        // The change is also broadcast, with the state's name in the STATUS extra.
        assertEquals("DOWNLOADING", host.awaitBroadcast(broadcast("STATUS_CHANGE")).getStringExtra(extra("STATUS")));
    }

    @Test
    public void pastTheMaximumTheLeastRecentlyUsedFileIsEvicted()
    {
        String uri = url("track.mp3");
        AudioCacheService service = download(uri);
        File file = new File(service.getItemPath(uri));
        // With maximum M, the loop adds M entries to the one downloaded track, making M + 1, one
        // over. Exactly the least recently used entry, the downloaded track, is evicted, and
        // 0.mp3, the oldest one added, stays.
        for (int i = 0; i < AudioCacheService.getMaxCacheSize(); i++)
        {
            service.setItemState("https://example.com/" + i + ".mp3", CacheItem.DownloadState.READY);
        }
        assertFalse(service.isItemReady(uri));
        assertTrue(service.isItemReady("https://example.com/0.mp3"));
        // Evicting a downloaded entry broadcasts DELETED for its URI and deletes its file.
        assertEquals(uri, host.awaitBroadcast(broadcast("DELETED")).getStringExtra(extra("FROM_URI")));
        assertFalse(file.exists());
    }
}
