/*
 * Exercises AudioCacheService downloads against a local HTTP server whose answer depends on the
 * path: audio, an HTML page, a 404, or a body that stalls halfway. Each test starts the service
 * with START and queues downloads by intent or by bound call. AndroidHost then runs the
 * FileDownloader services the cache starts, and the test checks files, item statuses and the
 * recorded broadcasts. The fields are built per test instance, so newProcess runs before each
 * test's receiver is registered.
 */
package net.solraro.radiormcsby;

import static net.solraro.radiormcsby.AudioCacheServiceTest.EXTRA;
import static net.solraro.radiormcsby.AudioCacheServiceTest.PREFIX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Downloads into the cache, from an intent or a bound call to AudioCacheService, served from
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {
    /**
     * Filled with i cast to a byte, a repeating 256-value pattern, so a truncated or reordered
     * copy fails assertArrayEquals.
     */
    private static final byte[] SOUND = new byte[200000];
    private final AndroidHost host = AndroidHost.newProcess();
    private final List<Intent> received = host.listen(PREFIX + "broadcast.DOWNLOADING", PREFIX + "broadcast.DOWNLOADED",
            PREFIX + "broadcast.ALREADY_IN_CACHE", PREFIX + "broadcast.ERROR", PREFIX + "broadcast.DELETED",
            PREFIX + "broadcast.STATUS_CHANGE", "net.solraro.radiormcsby.FileDownloader.broadcast.PROGRESS");
    /**
     * Holds back the second half of a slow response until it is released.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < SOUND.length; i++) {
            SOUND[i] = (byte) i;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only paths ending in .mp3 and not naming missing are sent as audio; every other path
            // gets text/html.
            boolean audio = path.endsWith(".mp3") && !path.contains("missing");
            exchange.getResponseHeaders().add("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
            // Content-Length is always the full length, even on the 404, and the body that follows
            // is always complete.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND, 0, SOUND.length / 2);
                // Flushing the first half lets the client report progress before a slow response
                // stalls.
                out.flush();
                if (path.contains("slow")) {
                    slowRelease.await();
                }
                out.write(SOUND, SOUND.length / 2, SOUND.length - SOUND.length / 2);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Every test begins with a started service that holds the current cache map.
        service = AudioCacheServiceTest.start().get();
    }

    @After
    public void tearDown() {
        // Releases any handler still waiting on a slow response, so no server thread stays blocked
        // after the test.
        slowRelease.countDown();
        server.stop(0);
    }

    private void download(String url) {
        // Every call uses start id 1. Idling delivers the broadcasts the command posts, but the
        // transfer itself runs only in AndroidHost.runStartedServices.
        service.onStartCommand(new Intent(PREFIX + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> statuses(String key) {
        List<String> result = new ArrayList<>();
        for (Intent intent : received) {
            // STATUS_CHANGE carries the item key in FILE and the status name in STATUS.
            if (intent.getAction().endsWith("STATUS_CHANGE") && key.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                result.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return result;
    }

    @Test
    public void downloadsLandInTheCacheAndAutoplay() throws IOException {
        Context context = AndroidHost.context();
        String first = base + "/sounds/a.mp3";
        String second = base + "/sounds/b.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The first URL is queued by intent, with autoplay and a pending broadcast to send; the
        // second is queued by a bound call.
        service.onStartCommand(new Intent(PREFIX + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", first)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        assertTrue(service.requestDownload(second));
        // The service is in the foreground while downloads are queued.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        AndroidHost.runStartedServices();

        for (String url : new String[] {first, second}) {
            assertTrue(service.isItemDownloaded(url));
            assertTrue(service.getItemPath(url).startsWith(service.getCacheDirectory()));
            assertArrayEquals(SOUND, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
            // Each item passes through QUEUED, DOWNLOADING and DOWNLOADED in that order, with
            // nothing between.
            assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        }
        assertNotNull(AndroidHost.last(received, PREFIX + "broadcast.DOWNLOADING"));
        // The last DOWNLOADED names the second URL, so the downloads finish in the order
        // requested.
        assertEquals(second, AndroidHost.last(received, PREFIX + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The final progress broadcast reports the full 200000 bytes.
        assertEquals(SOUND.length, AndroidHost.last(received, "net.solraro.radiormcsby.FileDownloader.broadcast.PROGRESS")
                .getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        // The autoplay pending intent was sent, as the first broadcast on the context.
        assertEquals("test.AUTOPLAY", shadowOf(AndroidHost.context()).getBroadcastIntents().get(0).getAction());
        // The foreground ends once the queue is empty.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCachedFileIsNotFetchedAgainAndRefusedResponsesAreErrors() {
        String url = base + "/a.mp3";
        download(url);
        AndroidHost.runStartedServices();
        // A second request for a downloaded URL answers ALREADY_IN_CACHE and starts no downloader.
        download(url);
        assertEquals(url, AndroidHost.last(received, PREFIX + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertNull(shadowOf(AndroidHost.context()).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        download(base + "/page.html");
        AndroidHost.runStartedServices();
        assertEquals(CacheItem.DownloadStatus.ERROR, service.getItem(base + "/page.html").status);
        // The message drops the charset parameter of the content type; errors carry their text in
        // the FILE extra.
        assertEquals("Unacceptable MIME type: text/html", AndroidHost.last(received, PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "FILE"));
        download(base + "/missing.mp3");
        AndroidHost.runStartedServices();
        // A non-2xx answer is an error naming the status code and reason.
        assertEquals("HTTP 404 Not Found", AndroidHost.last(received, PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "FILE"));
        // A failed download leaves no file at the item path.
        assertFalse(new File(service.getItemPath(base + "/missing.mp3")).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws IOException {
        String url = base + "/a.mp3";
        download(url);
        AndroidHost.runStartedServices();
        File file = new File(service.getItemPath(url));
        service.onStartCommand(new Intent(PREFIX + "action.DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 2);
        // Delete runs asynchronously, so the test waits for DELETED.
        AndroidHost.waitFor(() -> AndroidHost.last(received, PREFIX + "broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isItemDownloaded(url));
        // The item stays in the map, back at READY and not downloaded.
        assertEquals(CacheItem.DownloadStatus.READY, service.getItem(url).status);

        // a delete that ends after the service is destroyed still reaches the item
        File other = new File(service.getCacheDirectory(), "b.mp3");
        assertTrue(other.createNewFile());
        // The map is captured before onDestroy, so it can be checked after the service is gone.
        AudioCacheMap map = service.cache;
        map.setPath(base + "/b.mp3", other.getPath());
        // setPath and setFlag mark the entry downloaded without a real download.
        map.setFlag(base + "/b.mp3", true);
        assertTrue(service.deleteDownload(base + "/b.mp3"));
        service.onDestroy();
        AndroidHost.waitFor(() -> !map.isDownloaded(base + "/b.mp3"));
        assertFalse(other.exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsStoredInThatFile() {
        String url = base + "/a.mp3";
        // The download is requested while first is current, and it runs only after second has been
        // loaded.
        AudioCacheServiceTest.command(service, "LOAD_CACHE", "first");
        download(url);
        service.onStartCommand(new Intent(PREFIX + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "second"), 0, 3);
        AndroidHost.runStartedServices();
        assertEquals(url, AndroidHost.last(received, PREFIX + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The finished download went to the map of the cache file that was current when it was
        // requested, so second lacks it.
        assertFalse(service.hasItem(url));

        AudioCacheService.registerCache("first", null);
        // Loading first again shows the item downloaded and its file present.
        AudioCacheServiceTest.command(service, "LOAD_CACHE", "first");
        assertTrue(service.isItemDownloaded(url));
        assertTrue(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void aStoppedDownloadIsCancelledAndLeavesNoFile() {
        String url = base + "/slow.mp3";
        download(url);
        // The downloader is taken off the queue and run by hand, so it can be destroyed
        // mid-transfer.
        Intent request = shadowOf(AndroidHost.context()).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        // Progress arrives once the flushed first half is read, and the server is then waiting on
        // slowRelease.
        AndroidHost.waitFor(() -> AndroidHost.last(received, "net.solraro.radiormcsby.FileDownloader.broadcast.PROGRESS") != null);
        // Destroying the downloader before the rest is released stops the transfer.
        downloader.destroy();
        slowRelease.countDown();
        // The status turns CANCELLED, and the partial file is removed.
        AndroidHost.waitFor(() -> service.getItem(url).status == CacheItem.DownloadStatus.CANCELLED);
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void withoutANetworkNothingIsDownloaded() {
        ConnectivityManager manager = (ConnectivityManager) AndroidHost.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, requestDownload refuses, starts nothing and leaves the
        // foreground.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(service.requestDownload(base + "/a.mp3"));
        assertNull(shadowOf(AndroidHost.context()).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
