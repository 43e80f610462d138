/*
 * Applies one completed download to a cache file. The map comes from AudioCacheService if one is
 * registered under the name; otherwise it is read from the file, or started empty when no file
 * exists. The item for KEY is then set downloaded at PATH, and the whole map is written back with
 * AudioCacheSaver.write.
 */
package net.solraro.radiormcsby;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stores a download made for a cache file other than the current one: SET_DOWNLOADED marks KEY
 * downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, writes that file back and broadcasts
 * SAVED, CANCELLED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends CacheWorker {
    private static final String ACTION_SET_DOWNLOADED = "net.solraro.radiormcsby.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "net.solraro.radiormcsby.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests with any other action are ignored, and no reply is sent.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("net.solraro.radiormcsby.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.solraro.radiormcsby.extra.KEY");
        String result = "ERROR";
        try {
            // A map still registered under the name is newer than its file.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // With no file yet, a new map still lets the download be recorded.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // At this point map is null only when read returned null on a cancel, so CANCELLED is
            // the default from here.
            result = "CANCELLED";
            if (map != null) {
                map.setPath(key, intent.getStringExtra("net.solraro.radiormcsby.extra.PATH"));
                map.setFlag(key, true);
                // The status is set last, so a listener on a registered map sees the path and flag
                // already in place.
                map.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
                // write returns false when cancelled before the file is replaced, which leaves
                // CANCELLED.
                if (AudioCacheSaver.write(this, filename, map)) {
                    result = "SAVED";
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // The IllegalArgumentException comes from read meeting an unknown status name.
            e.printStackTrace();
        }
        send(reply(BROADCAST_PREFIX + result, intent));
    }
}
