/*
 * A two-value enum, NONE or FOCUSED, that AppStart prints for the soundboard service.
 */
package net.solraro.radiormcsby;

/**
 * Whether an AudioService holds audio focus.
 */
public enum FocusState {
    NONE,
    FOCUSED
}
