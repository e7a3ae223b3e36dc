/*
 * Lists the player's audio sources; STREAM is the only value.
 */
package com.belletix.ringtonemobilelegend;

/**
 * How the player gets its audio. The app only streams (or plays packaged and cached files).
 */
public enum PlayerType {
    STREAM
}
