/*
 * Gives callers the player settings through static methods only; the private constructor stops
 * instances, and getPlayerType ignores its context argument.
 */
package com.belletix.ringtonemobilelegend;

import android.content.Context;

/**
 * The player preferences. The app has no preference screen, so the player type is always STREAM.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
