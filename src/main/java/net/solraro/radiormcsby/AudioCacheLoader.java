/*
 * Runs as a queued worker. Each request names a cache file, and read parses it item by item into a
 * fresh map sized by the service default. onHandleIntent then registers that map with
 * AudioCacheService and replies by local broadcast. AudioCacheUpdater also calls read directly,
 * and read stops early once the worker's cancelled flag is set, which onDestroy raises.
 */
package net.solraro.radiormcsby;

import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new map, registers it under that name
 * (AudioCacheService.registerCache) and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheWorker {
    private static final String BROADCAST_PREFIX = "net.solraro.radiormcsby.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        // false: this worker does not enter the foreground.
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // Stays ERROR unless a branch below replaces it, so an IOException other than a missing
        // file, or an unknown status name, ends as ERROR.
        String result = "ERROR";
        try {
            AudioCacheMap map = read(this, filename);
            if (map != null) {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            } else {
                result = "CANCELLED";
            }
        } catch (FileNotFoundException e) {
            // This is caught before IOException, which it extends, so a missing file gets its own
            // result instead of ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // reply copies the request's extras, which is how FILENAME and MERGE_AND_DELETE reach the
        // receivers.
        send(reply(BROADCAST_PREFIX + result, intent));
    }

    /**
     * Reads what AudioCacheSaver.write wrote; null when the worker is cancelled while reading.
     */
    static AudioCacheMap read(CacheWorker worker, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(worker.openFileInput(filename)))) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            // The count comes first. A file cut short partway through an item ends in
            // EOFException, an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                // Checked before each item, so a cancel discards the partial map and nothing is
                // registered.
                if (worker.cancelled) {
                    return null;
                }
                String key = in.readUTF();
                // setPath creates the item and appends it as the most recent, so items come back
                // in the stored least-to-most-recent order. The new map has no listeners, so
                // nothing is notified while it fills.
                map.setPath(key, in.readUTF());
                // The status is read before the flag, matching write's order. valueOf throws
                // IllegalArgumentException for a name that DownloadStatus lacks.
                CacheItem.DownloadStatus status = CacheItem.DownloadStatus.valueOf(in.readUTF());
                map.setFlag(key, in.readBoolean());
                map.setState(key, in.readInt(), status);
                map.setSize(key, in.readInt());
            }
            return map;
        }
    }
}
