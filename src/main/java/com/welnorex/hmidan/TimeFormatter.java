/*
 * Formats a playback position as minutes and seconds, with no hours field.
 */
package com.welnorex.hmidan;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as minutes and seconds, in the style of the "0:00" placeholder: 75000 gives
     * "1:15".
     */
    static String format(int millis) {
        // Integer division drops leftover milliseconds, and minutes go past 59: 3725999 gives 3725
        // s, shown as 62:05.
        int seconds = millis / 1000;

        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
