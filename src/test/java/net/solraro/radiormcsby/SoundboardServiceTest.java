/*
 * Robolectric tests that drive SoundboardService through onStartCommand intents, then inspect the
 * service's state, player, focus state and foreground notification. Shadowed media players need
 * registered media info for every URL they play, which setUp provides. Playlist playback is set up
 * through the static AudioService.setPlaylist, and PLAY with no data URL draws its track from that
 * playlist. Idling the main looper after each intent runs queued work and advances the shadow
 * player's clock.
 */
package net.solraro.radiormcsby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The soundboard player, driven by intents to SoundboardService.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String ACTION = "net.solraro.radiormcsby.soundboard.action.";
    private static final String SOUND = "http://host/sounds/a.mp3";
    private final AndroidHost host = AndroidHost.newProcess();
    /**
     * One service instance is shared by all the steps of a test, so each step sees the player
     * state left by the steps before it.
     */
    private final SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();

    @Before
    public void setUp() {
        for (String url : new String[] {SOUND, "f1", "f2"}) {
            // Each data source is registered with a 1000 ms duration and no preparation delay, so
            // the shadow player can prepare it; unregistered URLs would not prepare.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    /**
     * A null url sends the action with no data URI, which lets the service fall back to the
     * playlist or to its current sound.
     */
    private void send(String action, String url) {
        service.onStartCommand(new Intent(ACTION + action, url != null ? Uri.parse(url) : null), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only files and titles are given, so the notification title comes from the track title, t1
     * first.
     */
    private void playFromPlaylist() {
        Playlist.Expander expander = new Playlist.Expander("id", "title");
        AudioService.setPlaylist(expander.expand(new String[] {"f1", "f2"}, new String[] {"t1", "t2"}, new String[0], new String[0]).build());
        send("PLAY", null);
    }

    private String notificationTitle() {
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE);
    }

    private void assertPlaying(boolean playing) {
        assertEquals(playing ? PlayerState.Playing : PlayerState.Paused, service.state);
        assertEquals(playing, service.player.isPlaying());
    }

    @Test
    public void playPlaysTheNamedSoundAndRestartsItWhilePlaying() {
        send("PLAY", SOUND);
        assertPlaying(true);
        assertEquals(FocusState.FOCUSED, service.focusState);
        assertEquals("a.mp3 (playing)", notificationTitle());
        // Idling 300 ms moves the shadow player's clock to position 300; a second PLAY of the same
        // sound while it plays is expected to restart at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(300, service.player.getCurrentPosition());
        send("PLAY", SOUND);
        assertPlaying(true);
        assertEquals(0, service.player.getCurrentPosition());
    }

    @Test
    public void playWithoutASoundPlaysThePlaylistsTrack() {
        playFromPlaylist();
        assertPlaying(true);
        assertEquals("t1 (playing)", notificationTitle());
    }

    @Test
    public void urlPlaysTheGivenUrl() {
        send("URL", SOUND);
        assertPlaying(true);
        assertEquals("a.mp3 (playing)", notificationTitle());
    }

    @Test
    public void pausesFollowTheStateHeadphonesAndFocus() {
        // With nothing playing, PAUSE and PLAY_IF_PAUSED both leave the state Stopped;
        // PLAY_IF_PAUSED is expected to act only from Paused.
        send("PAUSE", null);
        assertEquals(PlayerState.Stopped, service.state);
        send("PLAY_IF_PAUSED", SOUND);
        assertEquals(PlayerState.Stopped, service.state);

        send("PLAY", SOUND);
        send("PAUSE_IF_PLAYING", null);
        assertPlaying(false);
        // A second PAUSE_IF_PLAYING while already paused leaves the player paused.
        send("PAUSE_IF_PLAYING", null);
        assertPlaying(false);
        send("PLAY_IF_PAUSED", null);
        assertPlaying(true);
        send("PAUSE", null);
        assertPlaying(false);
        // Playback is left running so the noisy broadcast below has something to pause.
        send("PLAY_IF_PAUSED", null);

        // The noisy broadcast goes through the context, and idling the looper delivers it to the
        // service, which is expected to pause.
        AndroidHost.context().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertPlaying(false);
        send("PLAY", null);
        // A transient focus loss pauses playback, and regaining focus resumes it.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertPlaying(false);
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertPlaying(true);
    }

    @Test
    public void skipRewindAndStop() {
        playFromPlaylist();
        send("SKIP", null);
        assertPlaying(true);
        assertEquals("t2 (playing)", notificationTitle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // REWIND is expected to restart the current track at 0 without moving to another track.
        send("REWIND", null);
        assertPlaying(true);
        assertEquals(0, service.player.getCurrentPosition());
        assertEquals("t2 (playing)", notificationTitle());

        // STOP is expected to release the player, drop audio focus, leave the foreground and
        // remove the notification.
        send("STOP", null);
        assertEquals(PlayerState.Stopped, service.state);
        assertNull(service.player);
        assertEquals(FocusState.NONE, service.focusState);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        // SKIP after STOP is expected not to create a new player or start playback.
        send("SKIP", null);
        assertNull(service.player);
        assertFalse(service.state == PlayerState.Playing);
    }
}
