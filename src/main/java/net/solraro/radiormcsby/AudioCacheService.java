/*
 * Runs the app's audio cache as an Android service: it holds the current AudioCacheMap, starts
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and hears their results
 * through four local broadcast receivers. A download raises activeDownloads and puts the service
 * in the foreground; each completion, cancel or error lowers it, and when it reaches zero the
 * service saves the cache if it changed and leaves the foreground. Save and load results are
 * matched against savingFileName and loadingFileName, so a save and a load run at most once per
 * file name at a time. Maps are shared by file name through the static cacheMaps registry, and
 * outcomes go back out as AudioCache broadcasts.
 */
package net.solraro.radiormcsby;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheEventSource {

    /**
     * Capacity passed to every AudioCacheMap this service creates, and returned by
     * getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * When non-null, statusListener passes each status change on to it after broadcasting it.
     */
    private CacheEventSource.CacheEventListener forwardListener;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Handles results from AudioCacheUpdater, which writes a finished download into a cache file
     * other than the current one. It fires any autoplay intent, rebroadcasts the result, and
     * lowers the download count when the key was pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A key that is null or empty is ignored, so a broadcast without one changes no
            // counters.
            if ("net.solraro.radiormcsby.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("net.solraro.radiormcsby.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("net.solraro.radiormcsby.extra.PATH");
                    // The autoplay PendingIntent is sent only when the AUTOPLAY flag is set; a
                    // canceled one is skipped without further effect.
                    if (intent.getBooleanExtra("net.solraro.radiormcsby.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("net.solraro.radiormcsby.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try
                            {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // ignore
                            }
                        }
                    }
                    // Only a download this service counts as pending may lower activeDownloads, so
                    // a result for a download started elsewhere leaves the counter alone.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Every path that lowers the counter clamps it at zero; on zero it saves a
                        // changed cache and removes the foreground notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending still produces a DOWNLOADED broadcast, so
                        // listeners learn of the file either way.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("net.solraro.radiormcsby.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel or error from the updater sends no broadcast; it only clears the
                // pending entry and lowers the counter.
                String key = intent.getStringExtra("net.solraro.radiormcsby.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("net.solraro.radiormcsby.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Handled like a cancel: the pending key is dropped and the counter lowered, with
                // nothing broadcast.
                String key = intent.getStringExtra("net.solraro.radiormcsby.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader progress and results. An event is applied to the current cache when
     * the download was started for the current cache file or when the current cache holds the key;
     * DOWNLOADED can also be passed to AudioCacheUpdater for another cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // startDownload puts currentFileName into each download request, so this names the
            // cache file that was current when the download began.
            String currentFilename = intent.getStringExtra("net.solraro.radiormcsby.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started under "a.cache" while "b.cache" is now current gives
            // false here, even if "b.cache" also holds the key.
            boolean current = (currentFilename != null && currentFilename.equals(currentFileName));
            if ("net.solraro.radiormcsby.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("net.solraro.radiormcsby.extra.FROM_URI");
                // A DOWNLOADING report also marks the key pending, so its later result lowers the
                // counter through the pending checks below.
                if (key != null && key.length() > 0 && (current || cache.hasItem(key))) {
                    String path = intent.getStringExtra("net.solraro.radiormcsby.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.DownloadStatus.DOWNLOADING);
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }
            // Written as a separate if, not else if; since the action strings differ, at most one
            // branch of the two runs.
            if ("net.solraro.radiormcsby.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("net.solraro.radiormcsby.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cache.hasItem(key)) {
                        String path = intent.getStringExtra("net.solraro.radiormcsby.extra.TO_PATH");
                        // The flag is set before the status, so listeners reached through the
                        // status change already see the item as downloaded.
                        cache.setFlag(key, true);
                        cache.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("net.solraro.radiormcsby.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("net.solraro.radiormcsby.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try
                                {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // ignore
                                }
                            }
                        }
                        // Read before the key leaves pendingDownloads, because isPendingDownload
                        // would report false once it is removed.
                        boolean active = current || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // The DOWNLOADED broadcast goes out before the counter drops, so it comes
                        // before any save that the counter reaching zero starts.
                        broadcastDownloaded(key, path);
                        if (active) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Both branches can run for one event. Example: a download for "a.cache" whose
                    // key is also in the current "b.cache" marks "b.cache" above and asks the
                    // updater to mark "a.cache" here.
                    if (!current) {
                        String path = intent.getStringExtra("net.solraro.radiormcsby.extra.TO_PATH");
                        // The updater needs the other cache file name, the key and the saved path;
                        // if any is missing or empty, nothing is started.
                        if (currentFilename != null && !currentFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("net.solraro.radiormcsby.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader broadcast are copied first, so
                                // AUTOPLAY and AUTOPLAY_INTENT go along when present; the three
                                // extras below then override any of the same name.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("net.solraro.radiormcsby.extra.AUDIO_CACHE_FILENAME", currentFilename);
                            updateIntent.putExtra("net.solraro.radiormcsby.extra.KEY", key);
                            updateIntent.putExtra("net.solraro.radiormcsby.extra.PATH", path);
                            // The updater is started as a foreground service, as the saver is in
                            // startSaver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("net.solraro.radiormcsby.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("net.solraro.radiormcsby.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || cache.hasItem(key))) {
                    // Missing byte counts read as zero.
                    long progressBytes = intent.getLongExtra("net.solraro.radiormcsby.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("net.solraro.radiormcsby.extra.TOTAL_BYTES", 0);
                    String filename = intent.getStringExtra("net.solraro.radiormcsby.extra.TO_PATH");
                    if (filename == null) {
                        filename = "";
                    } else {
                        // Only the file name is shown: "/dir/sub/song.tmp" gives "song.tmp"; with
                        // no '/' it tries '\\', and a path with neither is shown whole.
                        int nPos = filename.lastIndexOf('/');
                        if (nPos < 0) {
                            nPos = filename.lastIndexOf('\\');
                        }
                        if (nPos >= 0) {
                            filename = filename.substring(nPos + 1);
                        }
                    }
                    // The shared builder is changed in place, so this text and progress stay on it
                    // for later builds until something resets them.
                    Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification with the progress view rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("net.solraro.radiormcsby.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.solraro.radiormcsby.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || cache.hasItem(key))) {
                    // A cancel is stored on the item before the counter logic, so a save started
                    // when the count reaches zero includes the CANCELLED status.
                    cache.setStatus(key, CacheItem.DownloadStatus.CANCELLED);
                    // Unlike DOWNLOADED, this checks current or pending after the status change,
                    // but before the key is removed from the set.
                    if (current || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("net.solraro.radiormcsby.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.solraro.radiormcsby.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || cache.hasItem(key))) {
                    // When the downloader gives a message, it is sent in the FILE extra of an
                    // AudioCache ERROR broadcast; otherwise broadcastError sends one with an empty
                    // FILE.
                    cache.setStatus(key, CacheItem.DownloadStatus.ERROR);
                    String errorMessage = intent.getStringExtra("net.solraro.radiormcsby.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("net.solraro.radiormcsby.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("net.solraro.radiormcsby.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Same exit as a cancel: the key leaves pendingDownloads, and the counter
                    // drops only for a current or pending download.
                    if (current || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. A result counts only if its file name matches
     * savingFileName, and each outcome clears savingFileName so the same file can be saved again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.solraro.radiormcsby.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("net.solraro.radiormcsby.extra.FILENAME");
                // Results for a file other than the one in flight are dropped, so a stale result
                // cannot clear the marker of a newer save.
                if (filename != null && filename.equals(savingFileName)) {
                    // lastSaveTime moves only on a successful save, to the time that save
                    // started, so a change made while it ran still counts. After a cancel or
                    // error, hasChanged stays true, so the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFileName = "";
                    // If a file name is queued, its load starts now that no save is in flight;
                    // loadCache clears the queue entry too, and this line clears it again.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("net.solraro.radiormcsby.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.solraro.radiormcsby.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime as it was, so hasChanged stays true.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("net.solraro.radiormcsby.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.solraro.radiormcsby.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // A failed save reports no file name; like a cancel, it leaves lastSaveTime
                    // unchanged.
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A plain load of the current file installs the loaded map;
     * a load marked MERGE_AND_DELETE folds another cache file into the current cache and removes
     * that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.solraro.radiormcsby.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.solraro.radiormcsby.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge applies only to a file other than the current one and only if the
                    // loaded map is in the registry; otherwise nothing changes and nothing is
                    // broadcast.
                    if (intent.getBooleanExtra("net.solraro.radiormcsby.extra.MERGE_AND_DELETE", false)) {
                        boolean deleted = false;
                        if (!filename.equals(currentFileName)) {
                            // merge the loaded cache into the current one, then delete its file
                            AudioCacheMap newCache = getCacheMap(filename);
                            if (newCache != null) {
                                newCache.deleteListener = mapListener;
                                newCache.statusListener = statusListener;
                                // Entries of the map in use are merged into the loaded map, which
                                // then becomes the current cache.
                                if (newCache != cache && cache != null) {
                                    newCache.mergeFrom(cache);
                                }
                                cache = newCache;
                                // The merged map is registered under the current file name, so
                                // getCacheMap and later saves of that name find it.
                                registerCache(currentFileName, cache);
            
                                File cacheFile = getFileStreamPath(filename);
                                if (cacheFile.exists()) {
                                    // let these delete async - we don't care about the result
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {}
                                    });
                                    // The callback ignores the result, so a failed delete is not
                                    // reported.
                                    task.execute(cacheFile.getAbsolutePath());
                                }
                
                                // record this in the (shared) preferences
                                markNotFound(AudioCacheService.this, filename);
            
                                // clear this from the static cache
                                if (cacheMaps != null) {
                                    // The merged-away file name is dropped from the registry, so
                                    // getCacheMap returns null for it after this.
                                    cacheMaps.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Setting the change time makes hasChanged true, so the next
                            // saveIfChanged writes the merged cache under currentFileName.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // switchToCache runs while loadingFileName still equals this file, so if
                        // it finds no registered map, its loadCache call sees the same name and
                        // starts no second load. With merge true, entries added to the map used
                        // while loading are merged into the loaded one.
                        if (filename.equals(currentFileName)) {
                            // the current cache has been loaded by this worker (loadCache)
                            switchToCache(filename, true);
                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("net.solraro.radiormcsby.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.solraro.radiormcsby.extra.FILENAME");
                // Only a result for the load in flight is reported; a result for any other file is
                // dropped.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("net.solraro.radiormcsby.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("net.solraro.radiormcsby.extra.FILENAME");
                // For a merge, a missing file is only recorded in the preferences; no error is
                // broadcast and loadingFileName is not touched.
                if (intent.getBooleanExtra("net.solraro.radiormcsby.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("net.solraro.radiormcsby.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.solraro.radiormcsby.extra.FILENAME");
                // Errors from merge loads are ignored; only the load in flight reports an error
                // and clears loadingFileName.
                if (!intent.getBooleanExtra("net.solraro.radiormcsby.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Name of the cache file the in-memory cache belongs to; it is empty until a LOAD_CACHE
     * request or a switchToCache call sets it.
     */
    String currentFileName = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads that still hold the foreground notification; raised by showForeground and clamped
     * at zero whenever it is lowered.
     */
    private int activeDownloads;
    /**
     * Together with lastChangeTime, in milliseconds from System.currentTimeMillis, it decides
     * hasChanged.
     */
    private long lastSaveTime;
    /**
     * Set by the loader receiver and the status listener whenever the cache content changes.
     */
    private long lastChangeTime;
    /**
     * When the save in flight started; its SAVED result moves lastSaveTime there.
     */
    private long saveStartTime;
    /**
     * File name of the save in flight, or empty; it blocks a second save of the same name and
     * filters saver results.
     */
    private String savingFileName;
    /**
     * File name of the load in flight, or empty; it blocks a second load of the same name and
     * filters loader results.
     */
    private String loadingFileName;
    /**
     * A file whose load waits for the current save; cleared when that load starts.
     */
    private String queuedFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Turns delete results reported by a cache map into DELETED broadcasts or an error message
     * naming the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created with the field so the service has a cache before any file is loaded; onCreate
     * replaces it if it is null or the shared EMPTY map.
     */
    AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
    LocalBroadcastManager broadcastManager;
    /**
     * Each status change updates lastChangeTime, so it later triggers a save, then goes out as a
     * STATUS_CHANGE broadcast and to forwardListener.
     */
    private CacheEventSource.CacheEventListener statusListener = new CacheEventSource.CacheEventListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.DownloadStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, status);
            if (forwardListener != null) {
                forwardListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Keys of downloads this service waits on; created on first add and set back to null whenever
     * it becomes empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so maps registered by file name outlive this service instance, and getCacheMap can
     * reach them by name; a ConcurrentHashMap is created on first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Every call must be matched by one completion, cancel or error that lowers activeDownloads,
     * or by startDownload itself when it starts no download.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the name; an empty or null file name is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Records in the service's private preferences that a cache file was not found, as a boolean
     * under "notfound_" followed by the file name.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // apply writes in the background, so this call does not wait for the disk.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns a ServiceBinder holding this service, through which clients reach the
        // public methods below.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; the id "audio_cache" matches the one
        // getNotificationBuilder uses, and low importance keeps progress updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The EMPTY map is replaced too, so the status listener below is never attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
        }
        cache.statusListener = statusListener;
        // Each receiver is created and registered only if it is not already set, and onDestroy
        // unregisters and clears each one.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.solraro.radiormcsby.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.solraro.radiormcsby.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.solraro.radiormcsby.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.solraro.radiormcsby.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.solraro.radiormcsby.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.solraro.radiormcsby.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.solraro.radiormcsby.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.solraro.radiormcsby.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first saver result that arrives is
                // ignored.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.solraro.radiormcsby.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.solraro.radiormcsby.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.solraro.radiormcsby.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.solraro.radiormcsby.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("net.solraro.radiormcsby.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.solraro.radiormcsby.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.solraro.radiormcsby.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed before the final save, so saver and loader results arriving after
        // this reach no receiver here.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cache is still set; startSaver registers the map by name, so the registry
        // still holds it after cache is cleared below.
        saveIfChanged();
        // Clearing the listener fields ends the map's callbacks into this service for events after
        // destruction.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond starting the service.
        if (action.equals("net.solraro.radiormcsby.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("net.solraro.radiormcsby.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("net.solraro.radiormcsby.extra.FILENAME");
            // An empty or missing file name falls back to the current cache file.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("net.solraro.radiormcsby.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only if the cache changed since the last
            // successful save.
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("net.solraro.radiormcsby.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("net.solraro.radiormcsby.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Switching first means the in-memory cache already belongs to the requested file;
            // merge is false, so the old cache's entries are not carried over.
            if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                switchToCache(filename, false);
            }
            // When switchToCache has just started a load of this file, loadingFileName equals it
            // and this call does nothing.
            loadCache(filename);
        } else if (action.equals("net.solraro.radiormcsby.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("net.solraro.radiormcsby.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("net.solraro.radiormcsby.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.solraro.radiormcsby.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.solraro.radiormcsby.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("net.solraro.radiormcsby.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("net.solraro.radiormcsby.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("net.solraro.radiormcsby.extra.FROM_URI");
            deleteDownload(uri);
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it, and no
        // pending intent is replayed.
        return START_NOT_STICKY;
    }

    private boolean hasChanged() {
        // Example: a change at 5000 ms after a successful save that started at 4000 ms gives true;
        // after a save that started at 5000 ms or later, false.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused; the builder's content text and progress are changed in place by
        // each caller.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true) // alert only on the first notification...
                .setOngoing(true) // ...the notification can't be swiped away
                .setShowWhen(false); // ...and we don't need to show the time
        }
        return notificationBuilder;
    }

    /**
     * A set, so adding a key twice leaves one entry.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Starts a download without overwrite or autoplay and returns startDownload's result.
     */
    public final boolean requestDownload(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Does nothing for an empty name or a null map, or while a save of the same name is in flight.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // The map is registered before the saver starts, so getCacheMap returns it under
                // this name.
                registerCache(filename, cache);
                intent.putExtra("net.solraro.radiormcsby.extra.FILENAME", filename);
                savingFileName = filename;
                // The start time, not the finish time, becomes lastSaveTime on success, so a
                // change made while the save runs still counts as unsaved.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * Returns null for an empty name, an empty registry or an unknown name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Saves the current cache to currentFileName only when hasChanged is true.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Saves the in-memory cache under the given name, which may differ from currentFileName.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Does nothing for an empty name or while a load of the same file is in flight.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("net.solraro.radiormcsby.extra.FILENAME", filename);
            loadingFileName = filename;
            // The loader is started as an ordinary service, while the saver and updater are
            // started as foreground services.
            startService(intent);
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Every AudioCache broadcast carries CATEGORY_DEFAULT and goes through LocalBroadcastManager,
     * so it reaches only receivers in this process.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("net.solraro.radiormcsby.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.solraro.radiormcsby.extra.FROM_URI", key);
        intent.putExtra("net.solraro.radiormcsby.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("net.solraro.radiormcsby.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.solraro.radiormcsby.extra.FROM_URI", key);
        intent.putExtra("net.solraro.radiormcsby.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("net.solraro.radiormcsby.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.solraro.radiormcsby.extra.FROM_URI", key);
        intent.putExtra("net.solraro.radiormcsby.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * The key goes in the FILE extra and the status as its enum name, for example "DOWNLOADED".
     */
    final void broadcastStatusChanged(String key, CacheItem.DownloadStatus status) {
        Intent intent = new Intent();
        intent.setAction("net.solraro.radiormcsby.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.solraro.radiormcsby.extra.STATUS", status.name());
        intent.putExtra("net.solraro.radiormcsby.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.solraro.radiormcsby.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.solraro.radiormcsby.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the downloader error path, this puts the message in ERROR_MESSAGE and the key in
     * FILE.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("net.solraro.radiormcsby.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.solraro.radiormcsby.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("net.solraro.radiormcsby.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a download is requested for a file that is already present, instead of downloading
     * it again.
     */
    final void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("net.solraro.radiormcsby.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.solraro.radiormcsby.extra.FROM_URI", key);
        intent.putExtra("net.solraro.radiormcsby.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.solraro.radiormcsby.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.solraro.radiormcsby.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.solraro.radiormcsby.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.solraro.radiormcsby.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.solraro.radiormcsby.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.solraro.radiormcsby.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null key or a set that has not been created yet gives false.
     */
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * The getters below return an empty result or CacheItem.empty() when cache is null, as it is
     * after onDestroy.
     */
    public final String getCacheDirectory() {
        String result = "";
        if (cache != null) {
            result = cache.getDirectory();
        }
        return result;
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    public final void setItemStatus(String key, CacheItem.DownloadStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setItemState(String key, int state, CacheItem.DownloadStatus status) {
        if (cache != null) {
            cache.setState(key, state, status);
        }
    }

    public final void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    public final boolean hasItem(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.hasItem(key);
        }
        return result;
    }

    public final boolean isItemDownloaded(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.isDownloaded(key);
        }
        return result;
    }

    public final String getItemPath(String key) {
        String result = "";
        if (cache != null) {
            result = cache.getPath(key);
        }
        return result;
    }

    public final String getItemName(String key) {
        String result = "";
        if (cache != null) {
            result = cache.getName(key);
        }
        return result;
    }

    public final CacheItem getItem(String key) {
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(key);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * Deletes a downloaded file and resets its item to READY; it returns true once a delete is
     * attempted, before the background delete has finished.
     */
    public final boolean deleteDownload(String key) {
        boolean result = false;
        if (cache != null && key != null && key.length() > 0) {
            // Nothing is deleted unless NetworkChecker reports the network as available and the
            // item is marked downloaded.
            if (NetworkChecker.isAvailable() && cache.isDownloaded(key)) {
                // Set before the path check, so an empty stored path still returns true although
                // nothing is deleted.
                result = true;
                String path = cache.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // delete the file asynchronously
                        // The result goes to this map, which onDestroy may clear from cache first.
                        AudioCacheMap map = cache;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    map.setFlag(key, false);
                                    map.setStatus(key, CacheItem.DownloadStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        // When the file is already gone, the item is reset at once and no DELETED
                        // broadcast is sent.
                        cache.setFlag(key, false);
                        cache.setStatus(key, CacheItem.DownloadStatus.READY);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true when the key is already pending, a download was started, or the file is already
     * present; false for an empty key, a missing cache, or no network.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        // A key already pending starts no second download and leaves the counter unchanged.
        if (isPendingDownload(key)) {
            result = true;
        } else {
            // Each call that gets past the pending check raises activeDownloads and puts the
            // service in the foreground before the checks below; one that starts no download
            // lowers it again at the end.
            showForeground(getNotificationBuilder().setContentText("").build());
            if (cache != null && key != null && key.length() > 0) {
                // Downloads when overwrite is set, the item is not marked downloaded, or the file
                // at its stored path no longer exists.
                if (overwrite || !cache.isDownloaded(key) || !new File(cache.getPath(key)).exists()) {
                    if (NetworkChecker.isAvailable()) {
                        result = true;
                        cache.setStatus(key, CacheItem.DownloadStatus.QUEUED);
    
                        // The cache directory is created before the path is chosen, so the
                        // downloader has a place to write.
                        new File(cache.getDirectory()).mkdirs();
                        String filename = cache.createTempPath(key);
                        cache.setPath(key, filename);

                        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                        intent.putExtra("net.solraro.radiormcsby.extra.FROM_URI", key);
                        intent.putExtra("net.solraro.radiormcsby.extra.TO_PATH", cache.getPath(key));
                        intent.putExtra("net.solraro.radiormcsby.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("net.solraro.radiormcsby.extra.AUTOPLAY", autoplay);
                        // Tags the request with the current cache file, which
                        // FileDownloaderReceiver compares later to decide whether the result is
                        // current.
                        intent.putExtra("net.solraro.radiormcsby.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        intent.putExtra("net.solraro.radiormcsby.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("net.solraro.radiormcsby.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The overwrite request only affects the check above; the downloader is
                        // always told false.
                        intent.putExtra("net.solraro.radiormcsby.extra.OVERWRITE", false);
                        // Asks for audio and lists text/html as unacceptable for this download.
                        ArrayList<String> badTypes = new ArrayList<>();
                        badTypes.add("text/html");
                        intent.putStringArrayListExtra("net.solraro.radiormcsby.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
    
                        startService(intent);
                        addPendingDownload(key);
                    }
                } else {
                    // Nothing is downloaded: the item goes back to READY and listeners get
                    // ALREADY_IN_CACHE. The key is not pending, so the counter is lowered below.
                    // Example: count 0 becomes 1 at showForeground, then 0 again, which may start
                    // a save and leaves the foreground.
                    result = true;
                    String path = cache.getPath(key);
                    cache.setStatus(key, CacheItem.DownloadStatus.READY);
                    broadcastAlreadyInCache(key, path);
                }
            }
            // A call that started no download lowers the counter again here, as no result will.
            if (!isPendingDownload(key)) {
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
        return result;
    }

    /**
     * Makes the named file's map the current cache, building an empty one and starting its load
     * when the registry has none.
     */
    final void switchToCache(String filename, boolean merge) {
        AudioCacheMap newCache = getCacheMap(filename);
        // The fresh map is registered under the name at once, so a second switch to the same file
        // reuses it while the load runs.
        if (newCache == null) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            loadCache(filename);
        } else {
            newCache.deleteListener = mapListener;
            newCache.statusListener = statusListener;
            // With merge set, entries of the map in use are merged into the registered map before
            // it replaces the current cache.
            if (merge && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        // The name changes in both branches, after any loadCache call, so every later save goes to
        // the new file.
        currentFileName = filename;
    }

}
