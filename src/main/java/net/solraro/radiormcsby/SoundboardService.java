/*
 * Adapts AudioService to short soundboard clips: a replay while playing restarts from the
 * beginning when the player can seek, audio focus is asked for as transient with ducking, and the
 * streaming hooks do nothing. onStartCommand maps soundboard action strings to the inherited play,
 * pause, skip, stop, rewind and URL methods, and a receiver registered in onCreate turns the
 * audio-becoming-noisy system broadcast, sent for example when headphones are unplugged, into a
 * pause. Returning START_NOT_STICKY means the system does not restart the service after killing
 * it.
 */
package net.solraro.radiormcsby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily by buildFocusRequest and reused, so abandonFocus hands back the same request
     * object that requestFocus used.
     */
    protected AudioFocusRequest focusRequest =
            null;

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Calls onStartCommand directly instead of starting the service, so the PAUSE branch
            // runs at once inside this receiver.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Pause playback, but leave a stopped service stopped.
                Intent servicePauseIntent =
                        new Intent("net.solraro.radiormcsby.soundboard.action.PAUSE", null, context, AudioService.class);
                servicePauseIntent.putExtra("net.solraro.radiormcsby.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(servicePauseIntent, 0, 0);
            }
        }
    };

    @Override
    final void startPlayback(Intent intent) {
        // A second play while already playing seeks to 0 first, so triggering a sound again
        // restarts it rather than letting it continue; skipped when the player cannot seek.
        if (state == PlayerState.Playing && player != null && player.supports(PlayerCapabilities.Capability.SEEK_TO)) {
            player.seekTo(0);
        }
        super.startPlayback(intent);
    }

    @Override
    protected final void loadSource(String url, long loadedAt) {
        // Not used by the soundboard.
    }

    @Override
    final int getPrimaryType() {
        return AudioAttributes.USAGE_MEDIA;
    }

    @Override
    final int getSecondaryType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    @Override
    protected final void updateStreamInfo(String info) {
        // Not used by the soundboard.
    }

    @Override
    protected final void onStopped() {
        // Nothing to do for the soundboard.
    }

    @Override
    protected final void onSkipped() {
        // Nothing to do for the soundboard.
    }

    @Override
    protected final void onRewound() {
        // Nothing to do for the soundboard.
    }

    @Override
    public final String getPlayAction() {
        return "net.solraro.radiormcsby.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "net.solraro.radiormcsby.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "net.solraro.radiormcsby.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "net.solraro.radiormcsby.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "net.solraro.radiormcsby.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest buildFocusRequest() {
        if (focusRequest == null) {
            // GAIN_TRANSIENT_MAY_DUCK asks other apps only to lower their volume during a short
            // clip; setWillPauseWhenDucked(true) delivers ducking losses to the listener instead
            // of having the system duck this app, and a delayed focus gain is accepted.
            focusRequest = new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(audioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }

        return focusRequest;
    }

    @Override
    final void abandonFocus() {
        // API 26 and up use the AudioFocusRequest, older versions the listener's legacy overload;
        // focusState returns to NONE only if abandoning succeeds, so a failed abandon leaves it
        // FOCUSED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonFocus(buildFocusRequest())) {
                focusState = FocusState.NONE;
            }
        } else {
            if (focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonFocus()) {
                focusState = FocusState.NONE;
            }
        }
    }

    @Override
    final void requestFocus() {
        // Focus is not requested again while FOCUSED, and the state changes only when the request
        // is granted; older API levels ask for STREAM_MUSIC.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestFocus(buildFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        } else {
            if (focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context and paired with unregisterReceiver in
            // onDestroy; errors in either call are swallowed, so the service keeps running without
            // noisy-output handling.
            getApplicationContext().registerReceiver(noisyReceiver,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    protected final void onBufferingComplete() {
        // Nothing to do for the soundboard.
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions not listed below are ignored; PAUSE passes true to pause.
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.solraro.radiormcsby.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("net.solraro.radiormcsby.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("net.solraro.radiormcsby.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("net.solraro.radiormcsby.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("net.solraro.radiormcsby.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("net.solraro.radiormcsby.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("net.solraro.radiormcsby.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("net.solraro.radiormcsby.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Called once the MediaPlayer has finished preparing; only then does the state become
        // Playing and the notification title get the playing suffix.
        setState(PlayerState.Playing);

        setNotificationTitle(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }
}
