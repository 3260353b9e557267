package com.obletia.util;

/**
 * The one wall clock of the library, and the seconds text that reports carry.
 */
public final class TimeUtils {

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long toSeconds(long millis) {
        // Truncates. For example, 1999 ms gives 1, so a round trip through parse loses up to 999
        // ms.
        return millis / 1000L;
    }

    /**
     * Reads back what toSeconds wrote, in milliseconds; text that is no number gives 0.
     */
    public static long parse(String seconds) {
        try {
            return Long.parseLong(seconds) * 1000L;
        } catch (Exception e) {
            return 0L;
        }
    }
}
