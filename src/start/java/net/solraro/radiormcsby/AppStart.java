/*
 * Runs the whole app once and prints its outcomes. The audio cache downloads a file from a local
 * HTTP server, the playlist manager saves and reloads a one-track playlist naming that file, and
 * the soundboard service plays it. Each service is created directly and fed intents through
 * onStartCommand or onHandleIntent. AndroidHost runs the downloaders those services start and
 * records the local broadcasts, which are printed after the playlist step.
 */
package net.solraro.radiormcsby;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here: boots the services that the manifest declares
 * and sends each a first intent, printing what comes back. Robolectric stands in for the device:
 * its media player plays no sound, and the audio file is served from 127.0.0.1.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Prefix of the extras read by the cache; FROM_URI carries the download URL.
     */
    private static final String EXTRA = "net.solraro.radiormcsby.extra.";
    private static final String PLAYLIST_EXTRA = "net.solraro.radiormcsby.PlaylistManager.extra.";

    @Test
    public void start() throws Exception {
        String cache = "net.solraro.radiormcsby.AudioCache.";
        String playlists = Shoutcastradio_1589401410_60aca78ef8_PlaylistManager.getActionPrefix();
        // The receiver is registered before any service runs, so every broadcast of these actions
        // lands in received, in order.
        List<Intent> received = AndroidHost.newProcess().listen(cache + "broadcast.STATUS_CHANGE", cache + "broadcast.DOWNLOADING",
                cache + "broadcast.DOWNLOADED", cache + "broadcast.ERROR", playlists + "broadcast.PLAYLIST_SAVED",
                playlists + "broadcast.PLAYLIST_LOADED", playlists + "broadcast.PLAYLIST_NOT_LOADED", playlists + "broadcast.ERROR");
        for (ServiceInfo service : AndroidHost.context().getPackageManager()
                .getPackageInfo(AndroidHost.context().getPackageName(), PackageManager.GET_SERVICES).services) {
            System.out.println("declared service: " + service.name);
        }

        byte[] sound = new byte[48000];
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hello.mp3", exchange -> {
            // An audio content type is needed: AudioCacheDownloadTest shows that a text/html
            // answer ends as an error.
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, sound.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(sound);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hello.mp3";

        AudioCacheService audioCache = Robolectric.buildService(AudioCacheService.class).create().get();
        // START is sent before DOWNLOAD, with start ids 1 and 2.
        audioCache.onStartCommand(new Intent(cache + "action.START"), 0, 1);
        audioCache.onStartCommand(new Intent(cache + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 2);
        // The transfer runs here, in the downloader service the cache started, so the server is
        // stopped only afterwards.
        AndroidHost.runStartedServices();
        server.stop(0);
        String path = audioCache.getItemPath(url);
        System.out.println("cache item: " + audioCache.getItem(url).status + ", downloaded " + audioCache.isItemDownloaded(url)
                + ", " + new java.io.File(path).length() + " bytes at " + path);

        Shoutcastradio_1589401410_60aca78ef8_PlaylistManager playlistManager =
                Robolectric.buildService(Shoutcastradio_1589401410_60aca78ef8_PlaylistManager.class).create().get();
        Playlist.Expander expander = new Playlist.Expander("start", "Start");
        // The playlist's one track points at the downloaded file's path rather than at the URL.
        Shoutcastradio_1589401410_60aca78ef8_PlaylistManager.setLoadedPlaylist(
                expander.expand(new String[] {path}, new String[] {"Hello"}, new String[] {"downloaded"}, new String[] {"1"}).build());
        // Called directly, onHandleIntent runs on this thread, so the save ends before the load of
        // the same file begins.
        playlistManager.onHandleIntent(new Intent(playlists + "action.SAVE").putExtra(PLAYLIST_EXTRA + "FILENAME", "start.playlist"));
        playlistManager.onHandleIntent(Shoutcastradio_1589401410_60aca78ef8_PlaylistManager.createLoadIntent(AndroidHost.context(), "start.playlist"));
        // Idling the main looper delivers the queued local broadcasts into received.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent : received) {
            System.out.println("broadcast: " + intent.getAction().replace("net.solraro.radiormcsby.", "") + " " + intent.getExtras());
        }

        // Registers the cached path with the shadow media player, with a 1000 ms duration and no
        // prepare delay, so that a player given this path can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        SoundboardService soundboard = Robolectric.buildService(SoundboardService.class).create().get();
        soundboard.onStartCommand(new Intent("net.solraro.radiormcsby.soundboard.action.PLAY", (Uri) null), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Prints the player state, the focus state and the title of the last foreground
        // notification.
        System.out.println("soundboard: " + soundboard.state + ", focus " + soundboard.focusState + ", notification \""
                + shadowOf(soundboard).getLastForegroundNotification().extras.getString(android.app.Notification.EXTRA_TITLE) + "\"");
    }
}
