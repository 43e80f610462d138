/*
 * Runs one MediaPlayer at a time. play releases any old player, asks for focus and starts
 * asynchronous preparation, and the player's callbacks on this service move it through the
 * PlayerState values. Completion and errors both stop. The playlist, track index and load time are
 * static and guarded by the class lock, so every player service shares what PlaylistManager hands
 * over. The notification buttons target the concrete subclass, which handles their actions and
 * supplies focus handling, audio types and the hooks.
 */
package net.solraro.radiormcsby;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;

/**
 * The base of the player services: owns the player, its state, audio focus, the foreground
 * notification and the playlist that the PlaylistManager service hands over. A subclass handles
 * the intents and answers the hooks.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnTimedTextListener {
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * Shared by all instances, and read and written only through the static synchronized methods
     * below.
     */
    private static Playlist playlist;
    private static int trackIndex;
    private static long playlistLoadedAt;

    /**
     * Moves from Stopped to Preparing in play, to Playing or Paused through setState, and back to
     * Stopped in stop.
     */
    PlayerState state = PlayerState.Stopped;
    AudioPlayer player;
    FocusState focusState = FocusState.NONE;
    /**
     * A single listener instance, so the listener-based abandonAudioFocus call matches the request
     * made with the same object.
     */
    FocusListener focusListener = new FocusListener();
    private String url;
    private String title = "";
    private String notificationTitle = "";
    /**
     * Set only when a focus loss pauses playback, so the next gain undoes just that pause and not
     * one the user asked for.
     */
    private boolean resumeOnFocusGain;

    /**
     * Reports focus changes to the service, and requests and abandons focus for it; each call is
     * true when the system grants it.
     */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        boolean requestFocus(AudioFocusRequest request) {
            // The AudioFocusRequest form, available from API 26.
            return audioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            // The older stream-based form, which always asks for full gain on the given stream.
            return audioManager().requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * A loss pauses what plays; a later gain resumes it.
         */
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.FOCUSED;
                // Resumes through onPrepared, the same path a newly prepared player takes, and
                // only if nothing has changed the state since the loss.
                if (resumeOnFocusGain && state == PlayerState.Paused) {
                    onPrepared(player);
                }
                resumeOnFocusGain = false;
            } else if (focusChange < 0) {
                // All loss kinds are negative. Permanent, transient and can-duck losses each pause
                // playback, but only a permanent loss clears focusState.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    focusState = FocusState.NONE;
                }
                if (state == PlayerState.Playing) {
                    resumeOnFocusGain = true;
                    pause(true);
                }
            }
        }

        private AudioManager audioManager() {
            return (AudioManager) getSystemService(AUDIO_SERVICE);
        }
    }

    /**
     * Hands a newly loaded playlist to the player services, from its first track.
     */
    static synchronized void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        trackIndex = 0;
        playlistLoadedAt = System.currentTimeMillis();
    }

    /**
     * Hands a changed playlist to the player services, keeping the current track where it still
     * exists.
     */
    static synchronized void updatePlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // With index 4 and a new list of three tracks, the index resets to 0; index 2 would stay.
        if (playlist == null || trackIndex >= playlist.tracks.size()) {
            trackIndex = 0;
        }
    }

    static synchronized Playlist.Track currentTrack() {
        // Null when no playlist is set or the list is empty.
        return (playlist != null && trackIndex < playlist.tracks.size() ? playlist.tracks.get(trackIndex) : null);
    }

    private static synchronized Playlist.Track nextTrack() {
        if (playlist == null || playlist.tracks.isEmpty()) {
            return null;
        }
        // Wraps around: with three tracks, index 2 goes to 0.
        trackIndex = (trackIndex + 1) % playlist.tracks.size();
        return playlist.tracks.get(trackIndex);
    }

    private static synchronized long playlistLoadedAt() {
        return playlistLoadedAt;
    }

    /**
     * Called before the player opens a source, with the time its playlist was handed over.
     */
    protected abstract void loadSource(String url, long loadedAt);

    /**
     * The usage of the played audio (AudioAttributes.USAGE_*).
     */
    abstract int getPrimaryType();

    /**
     * The content type of the played audio (AudioAttributes.CONTENT_TYPE_*).
     */
    abstract int getSecondaryType();

    /**
     * Called with the text that the source sends while it plays.
     */
    protected abstract void updateStreamInfo(String info);

    protected abstract void onStopped();

    protected abstract void onSkipped();

    protected abstract void onRewound();

    protected abstract void onBufferingComplete();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    abstract AudioFocusRequest buildFocusRequest();

    abstract void requestFocus();

    abstract void abandonFocus();

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist from API 26; earlier versions use the plain builder in showNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Plays the sound that the intent's data names, else the playlist's current track. The sound
     * held now goes on instead when it is the one asked for, a paused one resuming.
     */
    void startPlayback(Intent intent) {
        String requested = (intent != null ? intent.getDataString() : null);
        // Continues the current sound when a player exists, is not stopped, and either no URL or
        // the same URL was asked for. For example, when paused on X, a request for X resumes while
        // a request for Y starts Y anew.
        if (player != null && state != PlayerState.Stopped && (requested == null || requested.equals(url))) {
            // Focus is asked for again, since a pause may have followed its loss.
            requestFocus();
            if (state == PlayerState.Paused) {
                onPrepared(player);
            }
        } else if (requested != null) {
            // The title shown is the URL's last path segment; play turns a null segment into "".
            play(requested, Uri.parse(requested).getLastPathSegment());
        } else {
            Playlist.Track track = currentTrack();
            if (track != null) {
                play(track.file, track.title);
            }
        }
    }

    /**
     * Plays the intent's data from its start.
     */
    void playUrl(Intent intent) {
        String requested = intent.getDataString();
        if (requested != null) {
            play(requested, Uri.parse(requested).getLastPathSegment());
        }
    }

    /**
     * A stopped player is left stopped when ignoreIfStopped is true, and else is marked paused, so
     * that a play resumes it.
     */
    void pause(boolean ignoreIfStopped) {
        // Focus loss passes true, so a stopped service stays stopped; pause(false) moves even a
        // stopped service to Paused.
        if (state == PlayerState.Stopped && ignoreIfStopped) {
            return;
        }
        // isPlaying is false while preparing, so a preparing player is only marked Paused here.
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        setState(PlayerState.Paused);
        // Because the state is now Paused, the notification shows the Play button.
        setNotificationTitle(getTitle());
        showNotification();
    }

    void pauseIfPlaying() {
        if (state == PlayerState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == PlayerState.Paused) {
            startPlayback(intent);
        }
    }

    /**
     * Moves to the playlist's next track, after the last to the first, and plays it unless the
     * player is stopped.
     */
    void skip() {
        Playlist.Track track = nextTrack();
        // The index advances even when stopped, so the next start plays the new track.
        if (track != null && state != PlayerState.Stopped) {
            play(track.file, track.title);
        }
        // Called whether or not anything started playing.
        onSkipped();
    }

    void rewind() {
        // Restarts the current URL from the beginning in a new player. With no URL, only the hook
        // runs.
        if (url != null) {
            play(url, title);
        }
        onRewound();
    }

    void stop() {
        // The player is released before the state changes, so it is null by the time onStopped
        // runs.
        releasePlayer();
        setState(PlayerState.Stopped);
        abandonFocus();
        // true also removes the notification as the service leaves the foreground.
        stopForeground(true);
        onStopped();
    }

    /**
     * Reaching Playing starts the prepared player.
     */
    void setState(PlayerState newState) {
        state = newState;
        // A player that is already playing is left alone.
        if (newState == PlayerState.Playing && player != null && !player.isPlaying()) {
            player.start();
        }
    }

    void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

    String getTitle() {
        return title;
    }

    /**
     * Puts the service in the foreground with the notification title and buttons for the state.
     */
    void showNotification() {
        // Builders with a channel exist from API 26, matching the channel made in onCreate. The
        // notification is ongoing only while Playing.
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this));
        builder.setContentTitle(notificationTitle)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(state == PlayerState.Playing);
        // The first button toggles: Pause while playing, Play otherwise.
        if (state == PlayerState.Playing) {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_notification_pause), actionIntent(getPauseAction()));
        } else {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_notification_play), actionIntent(getPlayAction()));
        }
        builder.addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_notification_rewind), actionIntent(getRewindAction()));
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_notification_skip), actionIntent(getSkipAction()));
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_notification_stop), actionIntent(getStopAction()));
        // The id is the same each time, so later calls replace the shown notification.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    AudioAttributes audioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(getPrimaryType())
                .setContentType(getSecondaryType())
                .build();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Playback that reaches its end stops the service rather than moving to the next track.
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stop();
        // true marks the error as handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // Every update at 100 calls the hook, so it can run more than once per source.
        if (percent >= 100) {
            onBufferingComplete();
        }
    }

    @Override
    public void onTimedText(MediaPlayer mediaPlayer, TimedText text) {
        // A null text is passed on as "".
        updateStreamInfo(text != null ? text.getText() : "");
    }

    /**
     * Opens the sound in a new player; onPrepared is called once it can play.
     */
    private void play(String url, String title) {
        // Only one player exists at a time, and the old one is released before url changes.
        releasePlayer();
        this.url = url;
        this.title = (title != null ? title : "");
        // The subclass sees the new URL before the player opens it.
        loadSource(url, playlistLoadedAt());
        requestFocus();
        player = new AudioPlayer();
        player.setAudioAttributes(audioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnTimedTextListener(this);
        try {
            player.setDataSource(url);
            // prepareAsync returns at once; onPrepared follows on success, or onError on failure.
            player.prepareAsync();
            // Set only if both calls returned normally.
            setState(PlayerState.Preparing);
        } catch (IOException | RuntimeException e) {
            // IllegalStateException and IllegalArgumentException are RuntimeExceptions. Any of
            // these stops the service, which also releases the new player.
            e.printStackTrace();
            stop();
        }
    }

    private PendingIntent actionIntent(String action) {
        // getClass() is the concrete subclass, so each button reaches the service that built it.
        // PendingIntents sharing request code 0 still differ by action, so the buttons do not
        // replace one another.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), PendingIntent.FLAG_IMMUTABLE);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Cleared so that later checks on player see that none exists.
            player = null;
        }
    }
}
