package com.obletia.util;

/**
 * Stopwatch with a preset base total: {@link #resetTo} sets the base and stops,
 * {@link #start} begins a running segment that {@link #getTotalMillis} adds to
 * the base while running.
 */
public final class Stopwatch {
    public long accumulatedMillis, startMillis;

    public Stopwatch() { resetTo(0); }

    public final void start() {
        // Calling start while running keeps the original start time rather than restarting the
        // segment.
        if (isRunning()) return;
        startMillis = TimeUtils.now();
    }

    public final void resetTo(long initialMillis) {
        accumulatedMillis = initialMillis;
        startMillis = -1;
    }

    public final long getTotalMillis() {
        return isRunning()
                ? accumulatedMillis + getSegmentMillis()
                : accumulatedMillis;
    }

    public final boolean isRunning() {
        // Any startMillis of 0 or below counts as stopped; resetTo uses -1 for that.
        return startMillis > 0;
    }

    public final long getSegmentMillis() {
        return isRunning() ? TimeUtils.now() - startMillis : 0;
    }
}
