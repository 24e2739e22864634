// Stand-in for ExoPlayer 2.9's Util, which the registry does not serve: only the time formatting
// the service uses for its progress labels.
package com.google.android.exoplayer2.util;

import java.util.Formatter;

public final class Util {

    // ExoPlayer's C.TIME_UNSET.
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private Util() {
    }

    /**
     * Formats a time as "m:ss" below an hour and "h:mm:ss" from an hour, rounded to the nearest
     * second, e.g. 65000 gives "1:05" and 3725000 gives "1:02:05". A negative time gets a leading
     * "-", and TIME_UNSET is shown as 0. The builder is cleared and reused.
     */
    public static String getStringForTime(StringBuilder builder, Formatter formatter, long timeMs) {
        if (timeMs == TIME_UNSET) {
            timeMs = 0;
        }
        String sign = timeMs < 0 ? "-" : "";
        long totalSeconds = (Math.abs(timeMs) + 500) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        builder.setLength(0);
        return hours > 0
                ? formatter.format("%s%d:%02d:%02d", sign, hours, minutes, seconds).toString()
                : formatter.format("%s%d:%02d", sign, minutes, seconds).toString();
    }
}
