/*
 * Accumulates running time in whole seconds and saves the total as a string in a JSON field. start
 * and stop bracket each run, a startTime of -1 means stopped, and each finished run adds its
 * length rounded up to seconds.
 */
package com.obletia.telemetry;

import org.json.JSONException;
import org.json.JSONObject;

public class ElapsedTimer {
    private long total = 0L;
    private long startTime = -1L;

    public ElapsedTimer() {
    }

    public final void start() {
        if (!this.isRunning()) {
            this.startTime = TrafficUtils.now();
        }
    }

    /**
     * A run of 1.5 seconds adds 2, and any run of a second or less adds 1. Calling stop while
     * stopped leaves the total unchanged.
     */
    public final void stop() {
        if (this.isRunning()) {
            this.total += this.elapsed();
        }

        this.startTime = -1L;
    }

    private boolean isRunning() {
        return this.startTime > 0L;
    }

    private static long parseTotal(String totalText) {
        try {
            return Long.parseLong(totalText);
        } catch (Exception e) {
            // Unparsable text gives Integer.MAX_VALUE as the total instead of 0.
            return Integer.MAX_VALUE;
        }
    }

    /**
     * The current run is included without stopping the timer. A zero total while stopped writes
     * nothing.
     */
    public final void writeTo(JSONObject json, String fieldName) throws JSONException {
        if (this.total > 0L || this.isRunning()) {
            json.put(fieldName, String.valueOf(this.isRunning() ? this.total + this.elapsed() : this.total));
        }
    }

    /**
     * Loading leaves the timer stopped, and an absent or null field gives a total of 0.
     */
    public final void read(JSONObject json, String fieldName) {
        this.total = 0L;
        this.startTime = -1L;
        if (!json.isNull(fieldName)) {
            this.total = parseTotal(json.optString(fieldName));
        }
    }

    private long elapsed() {
        return this.isRunning() ? TrafficUtils.toSecondsCeil(TrafficUtils.now() - this.startTime) : 0L;
    }
}
