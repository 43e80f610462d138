/*
 * Checks AudioCacheService's map of items and its cache files without any network. start and
 * command are shared with AudioCacheDownloadTest: start creates the service and sends START, and
 * command sends a file action, then runs the loader or saver service that action starts until it
 * completes. Tests save a map, destroy the service and start a new one to load the file, checking
 * that items, statuses and files survive.
 */
package net.solraro.radiormcsby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The cache's items and cache files, from an intent or a bound call to AudioCacheService.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and broadcast names are PREFIX, then action. or broadcast., then a name.
     */
    static final String PREFIX = "net.solraro.radiormcsby.AudioCache.";
    /**
     * Extras are EXTRA plus a name such as FILENAME, FILE or STATUS.
     */
    static final String EXTRA = "net.solraro.radiormcsby.extra.";
    private final List<Intent> received = AndroidHost.newProcess().listen(PREFIX + "broadcast.SAVED", PREFIX + "broadcast.LOADED",
            PREFIX + "broadcast.STATUS_CHANGE", PREFIX + "broadcast.ERROR", PREFIX + "broadcast.DELETED");

    static ServiceController<AudioCacheService> start() {
        // The controller is returned so that a test can destroy the service later.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controller.get().onStartCommand(new Intent(PREFIX + "action.START"), 0, 1);
        return controller;
    }

    static void command(AudioCacheService service, String action, String filename) {
        service.onStartCommand(new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename), 0, 1);
        // Running the started services makes the save or load finish before command returns.
        AndroidHost.runStartedServices();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void boundCallsActOnTheCurrentMapAndBroadcastStatusChanges() {
        // onBind returns a ServiceBinder, whose getService gives back the same service object.
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) start().get().onBind(new Intent())).getService();
        String key = "http://host/sounds/a.mp3";
        service.setItemStatus(key, CacheItem.DownloadStatus.QUEUED);
        service.setItemState(key, 7, CacheItem.DownloadStatus.DOWNLOADING);
        service.setItemFlag(key, true);
        service.setItemSize(key, 1234);
        // Two STATUS_CHANGE broadcasts are expected, one from setItemStatus and one from
        // setItemState; the flag and size calls are not waited for.
        AndroidHost.waitFor(() -> received.size() == 2);
        assertEquals("QUEUED", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(key, received.get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADING", received.get(1).getStringExtra(EXTRA + "STATUS"));
        assertTrue(service.hasItem(key) && service.isItemDownloaded(key));
        // The item name is the last path segment of the key.
        assertEquals("a.mp3", service.getItemName(key));
        CacheItem item = service.getItem(key);
        assertEquals(7, item.state);
        assertEquals(1234, item.size);
        assertTrue(service.getCacheDirectory().startsWith(AndroidHost.context().getFilesDir().getPath()));
        // A key that was never set is absent.
        assertFalse(service.hasItem("http://host/other.mp3"));
    }

    @Test
    public void saveWritesTheFileAndSkipsAnUnchangedCacheWhenAsked() throws InterruptedException {
        AudioCacheService service = start().get();
        service.setItemStatus("http://host/a.mp3", CacheItem.DownloadStatus.READY);
        // The save writes a file of this name in the app's files directory, where
        // getFileStreamPath finds it.
        command(service, "SAVE_CACHE", "saved");
        assertNotNull(AndroidHost.last(received, PREFIX + "broadcast.SAVED"));
        assertTrue(AndroidHost.context().getFileStreamPath("saved").exists());
        Intent ifChanged = new Intent(PREFIX + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // Nothing has changed since the last save, so ONLY_IF_CHANGED starts no service.
        service.onStartCommand(ifChanged, 0, 2);
        assertNull(shadowOf(AndroidHost.context()).getNextStartedService());

        // a change made while a save is under way is still unsaved once that save ends
        service.onStartCommand(new Intent(PREFIX + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"), 0, 3);
        // The sleep separates the change from the start of the save in wall-clock time.
        Thread.sleep(2);
        service.setItemStatus("http://host/b.mp3", CacheItem.DownloadStatus.READY);
        AndroidHost.runStartedServices();
        service.onStartCommand(ifChanged, 0, 4);
        // The change made during that save still counts as unsaved, so this time a service starts.
        assertNotNull(shadowOf(AndroidHost.context()).getNextStartedService());
    }

    @Test
    public void loadMakesTheSavedCacheCurrentAndAMissingFileIsAnError() {
        ServiceController<AudioCacheService> first = start();
        String key = "http://host/a.mp3";
        // The path is set on the map directly; no file needs to exist there.
        first.get().cache.setPath(key, "/some/path");
        first.get().setItemFlag(key, true);
        first.get().setItemState(key, 3, CacheItem.DownloadStatus.DOWNLOADED);
        command(first.get(), "SAVE_CACHE", "loaded");
        first.destroy();
        AudioCacheService.registerCache("loaded", null);

        AudioCacheService service = start().get();
        // A fresh service loads the file, and the path, flag, state and status all survive the
        // round trip.
        command(service, "LOAD_CACHE", "loaded");
        assertEquals("loaded", AndroidHost.last(received, PREFIX + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("loaded", service.currentFileName);
        CacheItem item = service.getItem(key);
        assertEquals("/some/path", item.path);
        assertTrue(item.downloaded);
        assertEquals(3, item.state);
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, item.status);

        // A name with no file behind it broadcasts ERROR.
        command(service, "LOAD_CACHE", "missing");
        assertNotNull(AndroidHost.last(received, PREFIX + "broadcast.ERROR"));
    }

    @Test
    public void mergeAndDeleteJoinsAnotherCacheFileToTheCurrentOne() {
        ServiceController<AudioCacheService> first = start();
        first.get().setItemSize("http://host/other.mp3", 1);
        command(first.get(), "SAVE_CACHE", "other");
        first.destroy();
        AudioCacheService.registerCache("other", null);

        AudioCacheService service = start().get();
        service.setItemSize("http://host/mine.mp3", 1);
        Context context = AndroidHost.context();
        // The loader is started directly rather than through LOAD_CACHE, and is asked to merge
        // other into the current map and delete the file.
        context.startService(new Intent(context, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        AndroidHost.runStartedServices();
        // The file is deleted asynchronously, so the test waits for it.
        AndroidHost.waitFor(() -> !context.getFileStreamPath("other").exists());
        assertNotNull(AndroidHost.last(received, PREFIX + "broadcast.LOADED"));
        assertTrue(service.hasItem("http://host/mine.mp3") && service.hasItem("http://host/other.mp3"));
        // A notfound_other flag is left set in the AudioCacheService preferences.
        assertTrue(context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other", false));
    }

    @Test
    public void aFullMapDropsItsOldestItemsAndDeletesTheirFiles() throws IOException {
        AudioCacheService service = start().get();
        File file = new File(AndroidHost.context().getFilesDir(), "old.mp3");
        new FileOutputStream(file).close();
        File undeletable = new File(AndroidHost.context().getFilesDir(), "full");
        // A directory with a file inside, which File.delete cannot remove.
        assertTrue(new File(undeletable, "inside").mkdirs());
        service.cache.setPath("http://host/old.mp3", file.getPath());
        service.setItemFlag("http://host/old.mp3", true);
        service.cache.setPath("http://host/full", undeletable.getPath());
        service.setItemFlag("http://host/full", true);
        // Adding getDefaultCacheSize items after the two flagged ones overflows the map by two, so
        // the two oldest entries are dropped.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemSize("http://host/" + i, 1);
        }
        AndroidHost.waitFor(() -> AndroidHost.last(received, PREFIX + "broadcast.ERROR") != null
                && AndroidHost.last(received, PREFIX + "broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertEquals(file.getPath(), AndroidHost.last(received, PREFIX + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        // A file that can't be deleted is reported by ERROR, but its entry is dropped all the
        // same.
        assertEquals("Unable to delete " + undeletable.getPath(),
                AndroidHost.last(received, PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertFalse(service.hasItem("http://host/full") || service.hasItem("http://host/old.mp3"));
        // The first of the new items survives, so only the oldest entries go.
        assertTrue(service.hasItem("http://host/0"));
    }
}
