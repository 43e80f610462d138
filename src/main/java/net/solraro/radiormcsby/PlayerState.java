/*
 * An enum of four player states; AppStart prints the soundboard's state after a PLAY command.
 */
package net.solraro.radiormcsby;

/**
 * The state of an AudioService's player.
 */
public enum PlayerState {
    Stopped,
    Preparing,
    Playing,
    Paused
}
