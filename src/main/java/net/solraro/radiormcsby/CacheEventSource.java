/*
 * Declares the listener that AudioCacheMap calls with an item's key whenever its status is set.
 */
package net.solraro.radiormcsby;

/**
 * Something that reports the status changes of audio cache items.
 */
public interface CacheEventSource {
    interface CacheEventListener {
        void onStatusChanged(String key, CacheItem.DownloadStatus status);
    }
}
