/*
 * Keeps audio cache entries in an access-ordered LinkedHashMap, so each lookup or set moves an
 * entry to the most recent end and trim evicts from the other end. All item access is synchronized
 * on the map, and listeners are called outside that lock. Setters create entries through item, and
 * each insertion may run trim. trim hands the deletion of an evicted downloaded file to a
 * FileDeleteTask, whose result reaches deleteListener later on the main thread.
 */
package net.solraro.radiormcsby;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The audio cache: items keyed by their URL, at most size of them. Setting a value on an unknown
 * key adds the item; past the size the least recently used item is dropped, its downloaded file is
 * deleted and deleteListener is told the result.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * Size 0: trim drops any item set on it at once, so it never holds anything.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read only when a delete finishes, so a listener set after an eviction still receives that
     * result.
     */
    DeleteListener deleteListener;
    /**
     * Told of every status set on an item.
     */
    CacheEventSource.CacheEventListener statusListener;
    private final int size;
    /**
     * The third argument, true, selects access order: get and put move a key to the end, while
     * containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * containsKey leaves the recency order untouched, unlike getItem.
     */
    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        // A hit also marks the item as the most recently used.
        CacheItem item = items.get(key);
        // An unknown key yields a fresh empty item, not null, and changes to that item are not
        // kept in the map.
        return (item != null ? item : CacheItem.empty());
    }

    synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    synchronized String getPath(String key) {
        return getItem(key).path;
    }

    synchronized String getName(String key) {
        return getItem(key).name;
    }

    synchronized void setFlag(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    /**
     * The listener runs after the lock is released.
     */
    void setStatus(String key, CacheItem.DownloadStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        statusChanged(key, status);
    }

    void setState(String key, int state, CacheItem.DownloadStatus status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.state = state;
            item.status = status;
        }
        statusChanged(key, status);
    }

    /**
     * Adds the items of other whose keys this map lacks.
     */
    void mergeFrom(AudioCacheMap other) {
        for (CacheItem item : other.getItems()) {
            synchronized (this) {
                // Items already here keep their own values, and only new keys are added.
                if (!items.containsKey(item.key)) {
                    // Each added item becomes the most recent, so trim evicts this map's own
                    // oldest items first. With size 2 holding A then B, merging C drops A.
                    items.put(item.key, item);
                    trim();
                }
            }
        }
    }

    /**
     * The items from the least to the most recently used.
     */
    synchronized List<CacheItem> getItems() {
        return new ArrayList<>(items.values());
    }

    String getDirectory() {
        return new File(AppContext.get().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * A path in getDirectory() named after the key, where no file is yet.
     */
    String createTempPath(String key) {
        // For a key ending in /a.mp3, the name is the key's hashCode as eight hex digits, an
        // underscore and a.mp3. If that file exists, 1_ and then 2_ and so on are put in front
        // until a free name is found.
        String name = String.format("%08x_%s", key.hashCode(), new CacheItem(key).name);
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists(); n++) {
            file = new File(getDirectory(), n + "_" + name);
        }
        return file.getPath();
    }

    private void statusChanged(String key, CacheItem.DownloadStatus status) {
        // Read once, so the null check and the call use the same listener.
        CacheEventSource.CacheEventListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        // Any setter on an unknown key creates the item here.
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            // With size 0 the new item is dropped at once, and the value then set on it is not
            // kept.
            trim();
        }
        return item;
    }

    private void trim() {
        // Iterates from the least recently used. Removing through the iterator keeps it valid
        // across several evictions.
        Iterator<CacheItem> eldest = items.values().iterator();
        while (items.size() > size) {
            CacheItem dropped = eldest.next();
            eldest.remove();
            // Only downloaded items with a path have a file to delete; the others are just
            // forgotten.
            if (dropped.downloaded && dropped.path.length() > 0) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean result) {
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDelete(dropped.key, dropped.path, result);
                        }
                    }
                }).execute(dropped.path);
            }
        }
    }
}
