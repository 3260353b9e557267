/*
 * Each unit step divides by 1024. The next unit is used once the value reaches 512 of the current
 * one, and the result is printed with at most one decimal.
 */
package com.obletia.util;

import java.text.DecimalFormat;

/**
 * Compact bit-rate / byte-size formatters with binary (1024) steps:
 *
 * <pre>
 *   formatBitRate(1500)        -> "1.5Kbit/s"
 *   formatBitRate(2_500_000)   -> "2.4Mbit/s"
 *   formatByteSize(123_000)    -> "120.1Kbytes"
 * </pre>
 */
public final class TrafficFormat {

    /**
     * The pattern drops a zero fraction, so 1024 bits prints as "1Kbit/s".
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("#.#");

    public static String formatBitRate(float bits) {
        // The switch happens at 512, not 1024: 600 bits becomes 600/1024 ≈ 0.59, shown as
        // "0.6Kbit/s".
        if (bits < 512) return decimalFormat.format(bits) + "bit/s";
        float kbits = bits / 1024;
        if (kbits < 512) return decimalFormat.format(kbits) + "Kbit/s";
        float mbits = kbits / 1024;
        if (mbits < 512) return decimalFormat.format(mbits) + "Mbit/s";
        return decimalFormat.format(mbits / 1024) + "Gbit/s";
    }

    public static String formatByteSize(float bytes) {
        if (bytes < 512) return decimalFormat.format(bytes) + "bytes";
        float kb = bytes / 1024;
        if (kb < 512) return decimalFormat.format(kb) + "Kbytes";
        float mb = kb / 1024;
        if (mb < 512) return decimalFormat.format(mb) + "Mbytes";
        // Gbytes is the last unit, so larger sizes only grow the number.
        return decimalFormat.format(mb / 1024) + "Gbytes";
    }
}
