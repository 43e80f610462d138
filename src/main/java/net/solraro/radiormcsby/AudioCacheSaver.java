/*
 * Persists a registered cache map. onHandleIntent looks the map up by the requested file name, and
 * write serializes a snapshot of its items through an AtomicFile, so the old file stays until the
 * new one is complete. AudioCacheUpdater also calls write. The worker's cancelled flag is honoured
 * only after all bytes are written.
 */
package net.solraro.radiormcsby;

import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app file of that
 * name and broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends CacheWorker {
    static final String EXTRA_FILENAME = "net.solraro.radiormcsby.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "net.solraro.radiormcsby.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        // true: runs in the foreground with CacheWorker's notification.
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Stays ERROR when no map is registered under the name or the write throws.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                result = (write(this, filename, map) ? "SAVED" : "CANCELLED");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        send(reply(BROADCAST_PREFIX + result, intent));
    }

    /**
     * The file holds the item count, then each item's key, path, status, downloaded flag, state
     * and size (AudioCacheLoader.read reads them back). It is replaced only once it is whole;
     * returns false, leaving the old file, when the worker is cancelled first.
     */
    static boolean write(CacheWorker worker, String filename, AudioCacheMap map) throws IOException {
        AtomicFile file = new AtomicFile(worker.getFileStreamPath(filename));
        // startWrite opens a separate new file, and the existing file is untouched until
        // finishWrite.
        FileOutputStream stream = file.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
            // getItems copies the items under the map's lock, so the loop reads a fixed list while
            // others keep changing the map.
            List<CacheItem> items = map.getItems();
            // The count is written first, and read loops that many times.
            out.writeInt(items.size());
            for (CacheItem item : items) {
                out.writeUTF(item.key);
                out.writeUTF(item.path);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                out.writeInt(item.state);
                out.writeInt(item.size);
            }
            out.flush();
        } catch (IOException e) {
            // Discards the new file and keeps the old one before rethrowing.
            file.failWrite(stream);
            throw e;
        }
        // Checked once, after the whole map is written, so a cancel during the loop is seen only
        // here.
        if (worker.cancelled) {
            file.failWrite(stream);
            return false;
        }
        // Replaces the old file with the completed new one.
        file.finishWrite(stream);
        return true;
    }
}
