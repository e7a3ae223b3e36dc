/*
 * Turns a duration into a clock-style string through one static method.
 */
package com.belletix.ringtonemobilelegend;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on. 0 and unknown (negative)
 * times give "0:00".
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Negative values clamp to 0 and leftover milliseconds are dropped, e.g. 3,725,900 gives
        // 3725 s: 1 h, 2 min, 5 s, so "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
