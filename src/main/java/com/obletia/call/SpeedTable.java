package com.obletia.call;

/**
 * Speed bins of the cell records and the windows of the high handover rate rule.
 */
public final class SpeedTable {

    /** Speed ranges in km/h, each from inclusive to exclusive; one cell record per range. */
    public static final int[][] ranges = {
        {0, 5},
        {5, 30},
        {30, 80},
        {80, 150},
        {150, 1000}
    };

    /** The speed ranges that reports carry samples for. */
    public static final int[][] ReportedSamples = ranges;

    /**
     * A burst of handovers is a high rate once minSamples[i] of them fall within windowsMs[i];
     * the last window is the widest.
     */
    public static final long[] windowsMs = {30000L, 120000L, 300000L};
    /**
     * Paired with windowsMs index by index, so both arrays must stay the same length: 3 handovers
     * within 30 s, 6 within 2 min or 10 within 5 min.
     */
    public static final int[] minSamples = {3, 6, 10};
}
