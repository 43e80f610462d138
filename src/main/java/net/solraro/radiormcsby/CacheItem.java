/*
 * Holds the mutable record stored per key; AudioCacheSaver writes its fields and AudioCacheLoader
 * reads them back.
 */
package net.solraro.radiormcsby;

import android.net.Uri;

/**
 * One entry of an AudioCacheMap: the audio URL it is keyed by, and the file it is downloaded to.
 */
public class CacheItem {
    public enum DownloadStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    final String key;
    /**
     * The last path segment of the key, or "" when it has none.
     */
    final String name;
    String path = "";
    /**
     * New items stay READY until a status is set.
     */
    DownloadStatus status = DownloadStatus.READY;
    boolean downloaded;
    int state;
    int size;

    CacheItem(String key) {
        this.key = key;
        String segment = Uri.parse(key).getLastPathSegment();
        name = (segment != null ? segment : "");
    }

    /**
     * Used by AudioCacheMap.getItem, so unknown keys read as defaults rather than null.
     */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
