/*
 * Adds to MediaPlayer the capability query that PlayerCapabilities defines, answering it from the
 * prepared player's duration.
 */
package net.solraro.radiormcsby;

import android.media.MediaPlayer;

/**
 * The MediaPlayer of the audio services.
 */
class AudioPlayer extends MediaPlayer implements PlayerCapabilities {
    /**
     * Asked of a prepared player only. A live stream has no duration, so it cannot seek.
     */
    @Override
    public boolean supports(Capability capability) {
        // Only SEEK_TO can be true; every other capability is reported as unsupported.
        return capability == Capability.SEEK_TO && getDuration() > 0;
    }
}
