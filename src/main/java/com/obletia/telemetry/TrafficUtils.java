/*
 * Provides shared time helpers for the trackers and builds text keys for a radio cell location.
 */
package com.obletia.telemetry;

import com.obletia.util.TimeUtils;

import java.util.Random;

public final class TrafficUtils {
    static Random random = new Random();

    public static long now() {
        return TimeUtils.now();
    }

    /**
     * Rounds up to whole seconds with a floor of 1: 1500 gives 2, 2000 gives 2, and 0 or 1000 give
     * 1.
     */
    public static long toSecondsCeil(long millis) {
        return millis > 1000L ? (long)Math.ceil(millis / 1000.0D) : 1L;
    }

    /**
     * Prefers the tracking area, then the location area, then the cell id alone, treating
     * Integer.MAX_VALUE as unset. Code P with tac 12 and cell 345 gives "P.12.345", and with no
     * usable cell id the result is empty.
     */
    public static String buildKey(Params.Plmn plmn, RadioState state) {
        if (state.hasTrackingArea() && state.tac != Integer.MAX_VALUE && state.cellId != Integer.MAX_VALUE) {
            return plmn.getCode() + "." + state.tac + "." + state.cellId;
        } else if (state.hasLocationArea() && state.lac != Integer.MAX_VALUE && state.cellId != Integer.MAX_VALUE) {
            return plmn.getCode() + "." + state.lac + "." + state.cellId;
        } else {
            return state.hasCellId() && state.cellId != Integer.MAX_VALUE ? plmn.getCode() + "." + state.cellId : "";
        }
    }
}
