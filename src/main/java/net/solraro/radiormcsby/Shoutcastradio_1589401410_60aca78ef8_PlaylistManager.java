/*
 * Runs playlist work on the IntentService worker thread, where onHandleIntent dispatches LOAD,
 * EXPAND and SAVE intents to loadPlaylist, the expander or savePlaylist and reports each outcome
 * through local broadcasts carrying the filename, playlist id or status name. Every stage goes
 * through setStatus, which keeps the volatile status field and also writes it to private shared
 * preferences, so the static isLoading, isSaving and isExpanding checks can read it from other
 * components. The last loaded or expanded playlist sits in a static field, and EXPAND and SAVE
 * work on that field, so they rely on an earlier successful LOAD or a call to setLoadedPlaylist.
 * CANCEL is acted on in onStartCommand, before the intent reaches the worker queue.
 */
package net.solraro.radiormcsby;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that handles playlist processing directly and via delegate loaders, expanders, etc.
 */
public class Shoutcastradio_1589401410_60aca78ef8_PlaylistManager extends IntentService {
    /**
     * ACTION_PREFIX is also the shared-preferences file name used by saveStatus and readStatus;
     * action and broadcast names are built from it, while extra keys use the shorter EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "net.solraro.radiormcsby.Shoutcastradio_1589401410_60aca78ef8.PlaylistManager";
    private static final String EXTRA_PREFIX = "net.solraro.radiormcsby.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    /**
     * Preference key under which setStatus stores the current PlaylistStatus name and readStatus
     * looks it up.
     */
    private static final String STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each run of the service; it is replaced after a successful load or
     * expand and read by the EXPAND and SAVE branches.
     */
    private static Playlist loadedPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile; this class only ever sets it to true.
     */
    private volatile boolean cancelled;

    /**
     * Sets a maximum age of 0, which loadPlaylist treats as accepting a playlist of any age;
     * without the extra, onHandleIntent would fall back to 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Shoutcastradio_1589401410_60aca78ef8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Adds the trailing dot so callers can match action and broadcast names by prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    public Shoutcastradio_1589401410_60aca78ef8_PlaylistManager() {
        super(
                "Shoutcastradio_1589401410_60aca78ef8_PlaylistManager");
    }

    /**
     * Reads the file through a fresh Playlist.Loader and builds a Playlist only when the loader is
     * in a usable state and the data is new enough, then hands it to AudioService. Age is the
     * start time minus loader.loadedAt: with a maximum of 0 any age passes, otherwise the age must
     * lie in 0..max, so data loaded 3600000 ms ago against a one-day limit is FRESH, while a
     * negative age from a clock moved back counts as STALE. Returns null when stale, when the
     * loader state is skipped, or on an I/O failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.Loader();
        Playlist playlist = null;
        if (loader != null) {
            // Defaults to ERROR_LOADING and narrows to NOT_FOUND for a missing file; only the
            // exception paths reach setStatus below, because the try block returns directly.
            PlaylistStatus failureStatus = PlaylistStatus.ERROR_LOADING;
            try {
                final long loadingStartTime = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isDone() &&
                        loader.state != Playlist.Loader.State.IGNORED) {
                    final long playlistAgeMillisecs = loadingStartTime - loader.loadedAt;
                    if (maxAgeMillisecs <= 0 ||
                            (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.setPlaylist(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                // Returning here skips the failure status below; a skipped loader state leaves the
                // LOADING status set by onHandleIntent in place.
                return playlist;
            } catch (FileNotFoundException e) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
            }

            setStatus(failureStatus);
        }

        return playlist;
    }

    private void broadcastSaved(String filename) {
        Intent playlistSaved = new Intent();
        playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);

        playlistSaved.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(playlistSaved);
    }

    /**
     * Sends the current status name so receivers learn which stage failed; filename and playlist
     * id are attached only when known, so receivers must handle either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);

        error.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(error);
    }

    /**
     * commit writes synchronously on the calling thread, so the status is stored before this
     * method returns.
     */
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Lets other code set the playlist that EXPAND and SAVE operate on without going through a
     * LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING plus
     * an error broadcast carrying the filename; success moves SAVING to SAVED and broadcasts
     * PLAYLIST_SAVED. The loader field is replaced by one wrapping the playlist, so a CANCEL
     * during the save reaches this loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = (playlist != null && filename != null && !"".equals(filename));
        if (saved) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.Loader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    saved = false;
                }

            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Every status change passes through here, which keeps the in-memory field and the persisted
     * copy equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        saveStatus(STATUS_KEY, newStatus);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * EXPANDING counts as both loading and saving, so callers treat an expansion as busy for
     * either kind of work.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads from preferences rather than the instance field, so any component can call it without
     * a service instance; returns UNKNOWN when nothing has been stored yet, and valueOf throws on
     * a stored name that is no PlaylistStatus constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            String valName = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(valName);
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // LocalBroadcastManager keeps these broadcasts within the app; it has to be set up here,
        // before onHandleIntent sends anything.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished load or save is marked cancelled unless the status is SAVING, in which
        // case the loader is left alone; a running or pending expansion is cancelled either way.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.state == Playlist.Loader.State.LOADING ||
                        loader.state == Playlist.Loader.State.SAVING)) {
            loader.state = Playlist.Loader.State.CANCELLED;
        }

        if (expander != null && (expander.state == Playlist.Expander.State.RUNNING ||
                expander.state == Playlist.Expander.State.PENDING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Runs on the worker thread, one queued intent at a time.
            final String action = intent.getAction();
            String filename;
            Resources resources;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit of 86400000 ms; the 0 set by
                // createLoadIntent accepts any age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Reports a cancelled load when the cancel flag is set, when the loader
                    // reports done, or when the current expander was cancelled; otherwise a
                    // non-null result means loaded and null means not loaded.
                    if (cancelled || !((loader == null || !loader.isDone()) &&
                            (expander == null || !expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        final String playlistId;
                        if (playlist != null) {
                            Intent playlistLoaded = new Intent();
                            playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so a receiver reacting to
                            // PLAYLIST_LOADED finds it through getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            playlistId = playlist.id;
                            playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                            playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlistId);

                            broadcastManager.sendBroadcast(playlistLoaded);
                        }
                    } else {
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status tells receivers why nothing loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(notLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = loadedPlaylist, expandedPlaylist = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // A missing resource id extra defaults to 0, which getStringArray rejects with
                // Resources.NotFoundException.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Requires the SAVE_AFTER_EXPANDING flag and a filename that is not empty; a null
                // filename passes the empty check, and savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean autoSave = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null &&
                        (resources = this.getResources()) != null &&
                        (expander =
                                new Playlist.Expander(playlist.id, playlist.title)) != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    expander.url = playlist.url;
                    expander.description = playlist.description;
                    expander.name = playlist.name;
                    expander.image = playlist.image;
                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                }

                // Checked after expand, so a cancel that arrives during the expansion is reported
                // instead of the result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.updatePlaylist(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent playlistExpanded = new Intent();
                        playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the shared playlist, so later SAVE and EXPAND intents work on
                        // the expanded one.
                        loadedPlaylist = expandedPlaylist;

                        playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(playlistExpanded);
                    }

                    // Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    if (autoSave) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever loadedPlaylist holds; a null playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = loadedPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.Loader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
