/*
 * Robolectric tests of the Shoutcastradio_1589401410_60aca78ef8_PlaylistManager service, which are
 * driven by calling onHandleIntent directly and then reading the broadcasts it sends. The loaded
 * playlist is static state shared between the manager and the tests through setLoadedPlaylist and
 * getLoadedPlaylist. AudioService also receives the playlist that results from a load or an
 * expand. Files are written to the context's private storage, so a test that loads a file must
 * first SAVE it. Status checks read a STATUS string stored in shared preferences.
 */
package net.solraro.radiormcsby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Loading, expanding and saving playlists through the PlaylistManager service.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = Shoutcastradio_1589401410_60aca78ef8_PlaylistManager.getActionPrefix();
    /**
     * Every extra key is this fixed string followed by its name, such as FILENAME or STATUS.
     */
    private static final String EXTRA = "net.solraro.radiormcsby.PlaylistManager.extra.";
    /**
     * One real platform string array stands in for the file, title, description and type arrays
     * alike, so each expanded track draws all four fields from the same entries; the test only
     * compares the array's length and first entry.
     */
    private static final int ARRAY = android.R.array.emailAddressTypes;
    /**
     * The listener is registered before the service is built and records only these five broadcast
     * actions, in the order they arrive.
     */
    private final List<Intent> received = AndroidHost.newProcess().listen(PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED",
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.ERROR");
    private final Context context = AndroidHost.context();
    private final Shoutcastradio_1589401410_60aca78ef8_PlaylistManager service =
            Robolectric.buildService(Shoutcastradio_1589401410_60aca78ef8_PlaylistManager.class).create().get();

    private static Playlist playlist() {
        Playlist.Expander expander = new Playlist.Expander("id1", "Title");
        expander.url = "http://host/list";
        expander.image = "image.png";
        return expander.expand(new String[] {"f1", "f2"}, new String[] {"t1", "t2"}, new String[] {"d1", "d2"},
                new String[] {"1", "2"}).build();
    }

    /**
     * Idling the main looper delivers the queued broadcasts to the listener before the last one is
     * read; if none arrived, get(-1) throws and the test fails.
     */
    private Intent handle(String action, Intent intent) {
        service.onHandleIntent(intent.setAction(PREFIX + "action." + action));
        shadowOf(Looper.getMainLooper()).idle();
        return received.get(received.size() - 1);
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void saveWritesTheLoadedPlaylist() {
        Shoutcastradio_1589401410_60aca78ef8_PlaylistManager.setLoadedPlaylist(playlist());
        Intent saved = handle("SAVE", new Intent().putExtra(EXTRA + "FILENAME", "list"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertTrue(context.getFileStreamPath("list").exists());
        // A SAVE with no FILENAME extra is expected to report ERROR_SAVING.
        assertEquals("ERROR_SAVING", status(handle("SAVE", new Intent())));
    }

    @Test
    public void loadReadsAFreshPlaylistAndHandsItToThePlayer() throws IOException, InterruptedException {
        Shoutcastradio_1589401410_60aca78ef8_PlaylistManager.setLoadedPlaylist(playlist());
        handle("SAVE", new Intent().putExtra(EXTRA + "FILENAME", "list"));
        // Clearing the static playlist makes the following LOAD prove it read the saved file
        // rather than the copy held in memory.
        Shoutcastradio_1589401410_60aca78ef8_PlaylistManager.setLoadedPlaylist(null);

        Intent loaded = handle("LOAD", Shoutcastradio_1589401410_60aca78ef8_PlaylistManager.createLoadIntent(context, "list"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("id1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Shoutcastradio_1589401410_60aca78ef8_PlaylistManager.getLoadedPlaylist();
        assertEquals("Title", playlist.title);
        assertEquals("http://host/list", playlist.url);
        assertEquals("image.png", playlist.image);
        // The expander never set a description, so it is expected to load back as null.
        assertNull(playlist.description);
        assertEquals(2, playlist.tracks.size());
        Playlist.Track track = playlist.tracks.get(1);
        // The second track is built from the second element of each input array.
        assertEquals("f2 t2 d2 2", track.file + " " + track.title + " " + track.description + " " + track.type);
        // A successful load also passes the playlist to AudioService, whose current track is the
        // first one.
        assertEquals("f1", AudioService.currentTrack().file);

        // Sleeping 5 ms makes the saved file older than the 1 ms MAX_AGE_MILLISECS limit, so the
        // next LOAD reports STALE.
        Thread.sleep(5);
        assertEquals("STALE", status(handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L))));
        assertEquals("NOT_FOUND", status(handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "missing"))));
        // This file exists but holds content the loader is expected to reject, which yields
        // PLAYLIST_NOT_LOADED with ERROR_LOADING rather than NOT_FOUND.
        try (FileOutputStream out = context.openFileOutput("broken", Context.MODE_PRIVATE)) {
            out.write("tracks=many".getBytes());
        }
        Intent broken = handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "broken"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broken.getAction());
        assertEquals("ERROR_LOADING", status(broken));
        // A LOAD with no FILENAME extra is expected to send the generic ERROR broadcast instead of
        // PLAYLIST_NOT_LOADED.
        assertEquals(PREFIX + "broadcast.ERROR", handle("LOAD", new Intent()).getAction());
    }

    @Test
    public void expandBuildsOneTrackPerEntryAndSavesWhenAsked() {
        Shoutcastradio_1589401410_60aca78ef8_PlaylistManager.setLoadedPlaylist(playlist());
        AudioService.setPlaylist(playlist());
        // With SAVE_AFTER_EXPANDING set, a single EXPAND sends two broadcasts, EXPANDED and then
        // SAVED, which is why the checks read positions size-2 and size-1.
        handle("EXPAND", new Intent().putExtra(EXTRA + "FILES_RES_ID", ARRAY).putExtra(EXTRA + "TITLES_RES_ID", ARRAY)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", ARRAY).putExtra(EXTRA + "TRACK_TYPES_RES_ID", ARRAY)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded"));
        String[] entries = context.getResources().getStringArray(ARRAY);
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(received.size() - 2).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", received.get(received.size() - 1).getAction());
        Playlist expanded = Shoutcastradio_1589401410_60aca78ef8_PlaylistManager.getLoadedPlaylist();
        // One track per array entry; with the same array for all four fields, the track count
        // equals entries.length.
        assertEquals(entries.length, expanded.tracks.size());
        // The expanded playlist keeps the id of the playlist that was loaded.
        assertEquals("id1", expanded.id);
        assertEquals(entries[0], AudioService.currentTrack().file);
        assertTrue(context.getFileStreamPath("expanded").exists());

        Shoutcastradio_1589401410_60aca78ef8_PlaylistManager.setLoadedPlaylist(null);
        // With no loaded playlist, EXPAND is expected to report ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", status(handle("EXPAND", new Intent())));
    }

    @Test
    public void cancelEndsLoadAndExpand() {
        Shoutcastradio_1589401410_60aca78ef8_PlaylistManager.setLoadedPlaylist(playlist());
        handle("SAVE", new Intent().putExtra(EXTRA + "FILENAME", "list"));
        // CANCEL is sent through onStartCommand rather than onHandleIntent. After it, the next
        // LOAD and EXPAND are expected to end as cancelled, even though the file exists and a
        // playlist is loaded.
        service.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        assertEquals("CANCELLED_LOADING", status(handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "list"))));
        assertEquals("CANCELLED_EXPANDING", status(handle("EXPAND", new Intent())));

        Playlist.Expander expander = new Playlist.Expander("id", "title");
        // A cancelled Expander is expected to build an empty track list even though one file is
        // given.
        expander.cancel();
        assertTrue(expander.expand(new String[] {"f"}, new String[0], new String[0], new String[0]).build().tracks.isEmpty());
    }

    @Test
    public void statusChecksReadTheStoredStatus() {
        // With no STATUS stored yet, isLoading is expected to be false.
        assertFalse(Shoutcastradio_1589401410_60aca78ef8_PlaylistManager.isLoading(AndroidHost.context()));
        // Each case pairs a stored STATUS with the expected isLoading, isSaving and isExpanding
        // results; EXPANDING is expected to count as loading and saving too.
        String[][] cases = {{"LOADING", "true false false"}, {"SAVING", "false true false"}, {"EXPANDING", "true true true"}};
        for (String[] c : cases) {
            // The preferences file name is PREFIX without its last character. commit() writes
            // synchronously, so the value is in place before the checks read it.
            context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE).edit().putString("STATUS", c[0]).commit();
            assertEquals(c[0], c[1], Shoutcastradio_1589401410_60aca78ef8_PlaylistManager.isLoading(AndroidHost.context()) + " "
                    + Shoutcastradio_1589401410_60aca78ef8_PlaylistManager.isSaving(AndroidHost.context()) + " "
                    + Shoutcastradio_1589401410_60aca78ef8_PlaylistManager.isExpanding(AndroidHost.context()));
        }
    }
}
