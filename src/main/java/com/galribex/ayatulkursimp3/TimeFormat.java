/*
 * Formats a millisecond count as a clock-style duration, m:ss below an hour and h:mm:ss from an
 * hour up.
 */
package com.galribex.ayatulkursimp3;

import java.util.Locale;

final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Example: 65000 ms gives "1:05", 3725000 ms gives "1:02:05" and 0 gives "0:00".
     */
    static String format(int millis) {
        // Negative input counts as 0, and integer division drops leftover milliseconds, so 1999
        // gives "0:01".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        // Example: 3725000 ms is 3725 s, which gives 1 hour, (3725 / 60) % 60 = 2 minutes and 3725
        // % 60 = 5 seconds.
        int minutes = (seconds / 60) % 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
