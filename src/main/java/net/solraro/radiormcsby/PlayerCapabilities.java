/*
 * An interface asking a player whether it can do something; SEEK_TO is the only capability.
 */
package net.solraro.radiormcsby;

/**
 * What a player can do with the source it holds.
 */
interface PlayerCapabilities {
    enum Capability {
        SEEK_TO
    }

    boolean supports(Capability capability);
}
