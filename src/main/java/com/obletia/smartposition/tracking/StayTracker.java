/*
 * Measures how long a base location has been held, keeping a total time and a confirmed time that
 * grows only while a confirm window is open. use stores a valid location after reset. accrueTime
 * adds the time since lastTick to the totals and moves lastTick forward. Every method that reports
 * time calls accrueTime first, so reading has side effects. Limits are compared in isConfirmed,
 * isTotalDue, checkFix and getTimeToReviewMs. fromJSON and toJSON carry the base, both times and
 * the confirm flag but not inUse, and loading restarts accrual from the present instead of
 * counting the time spent stored.
 */
package com.obletia.smartposition.tracking;

import com.obletia.smartposition.SmartLocation;
import com.obletia.util.JsonUtils;
import com.obletia.util.TimeUtils;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Tracks total and confirmed time spent at a base location.
 */
public final class StayTracker {

    // Total time limit, confirmed time limit
    public long totalLimit = Long.MAX_VALUE;
    /**
     * Both limits default to Long.MAX_VALUE, so neither is reached until a caller sets it.
     */
    public long confirmedLimit = Long.MAX_VALUE;

    // Base location the tracked times refer to
    public final SmartLocation location = new SmartLocation();

    // Time tracking
    public long lastTick = TimeUtils.now();
    /**
     * Advanced only by accrueTime; lastTick marks the instant up to which both have been counted.
     */
    public long totalTime = 0;
    public long confirmedTime = 0;
    /**
     * While true, accrueTime adds elapsed time to confirmedTime as well as to totalTime.
     */
    public boolean confirmOpen = false;

    // Flags
    public boolean changed = false;
    /**
     * Set by use and cleared by fromJSON; reset leaves it as it is.
     */
    public boolean inUse = false;

    public StayTracker() {
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Accessors
    //////////////////////////////////////////////////////////////////////////////////////////////

    public final boolean isValid() {
        return location != null && location.isValid();
    }

    public final boolean isConfirmed() {
        if (!isValid()) {
            return false;
        }

        accrueTime();

        // Example: confirmedLimit 300000 with 310000 accrued gives true.
        return (confirmedTime >= confirmedLimit);
    }

    public final boolean isTotalDue() {
        if (!isValid()) {
            return false;
        }

        accrueTime();

        // True when the total limit has at least as much time left as the confirm limit. Example:
        // total limit 600000 with 100000 used leaves 500000; confirmed limit 300000 with 0 used
        // leaves 300000; the result is true.
        long totalLeft = totalLimit - totalTime;
        long confirmLeft = confirmedLimit - confirmedTime;

        return (totalLeft >= confirmLeft);
    }

    // Returns the changed flag and clears it
    public final boolean isChanged() {
        final boolean wasChanged = changed;
        changed = false;
        return wasChanged;
    }

    public final boolean isInUse() {
        // Needs both a valid location and the inUse flag.
        return isValid() && inUse;
    }

    public final void use(final SmartLocation rawLocation) {
        // reset runs even for an invalid location, so a bad fix leaves the tracker empty and inUse
        // at its previous value.
        reset();

        if (rawLocation.isValid()) {
            inUse = true;
            location.copyLocation(rawLocation);
            changed = true;
        }
    }

    public final void reset() {
        location.invalidate();
        // lastTick moves to now so that time before the reset is never accrued.
        lastTick = TimeUtils.now();
        totalTime = 0;
        confirmedTime = 0;
        confirmOpen = false;
        changed = true;
    }

    public final long getTimeToReviewMs() {
        long result = Long.MAX_VALUE;

        if (isInUse()) {
            accrueTime();

            // Time left to the nearer limit, floored at one second. Example: totalLimit 600000
            // with 590500 used leaves 9500, an unset confirmedLimit leaves close to
            // Long.MAX_VALUE, and the result is 9500.
            final long durationTotal = totalLimit - totalTime;
            final long durationConf = confirmedLimit - confirmedTime;

            result = Math.min(durationTotal, durationConf);

            // Ensure minimum of one second window
            result = Math.max(1000, result);
        }

        return result;
    }

    public final void checkFix() {
        if (!isInUse()) {
            return;
        }

        boolean eventCaptured = false;

        if (isValid()) {
            accrueTime();

            // Reaching either limit only raises changed; the caller reads it through isChanged.
            if ((totalTime >= totalLimit) || (confirmedTime >= confirmedLimit)) {
                eventCaptured = true;
            }
        }

        if (eventCaptured) {
            changed = true;
        }
    }

    public final void startConfirm() {
        // Accrues first, so time before the confirm window opens is not credited to confirmedTime.
        accrueTime();
        if (isValid()) {
            // If not started timing...
            if (confirmedTime == 0) {
                // Start timing
                lastTick = TimeUtils.now();
                // On the first confirm, the total restarts from zero together with lastTick, so
                // both times count from the same instant.
                totalTime = 0;
            }
            confirmOpen = true;
            changed = true;
        }
    }

    public final void stopConfirm() {
        // Time up to now is credited to confirmedTime before the window closes.
        accrueTime();
        if (isValid()) {
            confirmOpen = false;
            changed = true;
        }
    }

    private void accrueTime() {
        if (isValid()) {
            long nowMs = TimeUtils.now();

            if (confirmOpen) {
                // A now earlier than lastTick adds nothing.
                long duration = Math.max(0, nowMs - lastTick);
                confirmedTime += duration;
            }
            long duration = Math.max(0, nowMs - lastTick);
            totalTime += duration;
            // Both totals use the same gap, and moving lastTick makes repeated calls count each
            // interval once.
            lastTick = nowMs;
        }
    }

    @Override
    public final String toString() {
        // Accrues before printing, so logging this object updates the times.
        accrueTime();
        final String result =
                this.getClass().getSimpleName()
                + "[valid=" + isValid()
                + ", in_use=" + inUse
                + ", changed=" + changed
                + ", total=" + totalTime
                + ", confirmed=" + confirmedTime
                + ", confirmed_open=" + confirmOpen
                + ", time_to_review=" + getTimeToReviewMs()
                + "]";
        return result;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // JSON
    //////////////////////////////////////////////////////////////////////////////////////////////

    public final void fromJSON(final JSONObject json) {

        // If null JSON
        if (json == null) {
            return;
        }

        // Set changed
        changed = true;

        // Clear flags
        inUse = false;

        // Parse base location
        final JSONObject locationJSON = json.optJSONObject("base");
        // When the parsed base is invalid the times below are not read, so the earlier values
        // remain.
        location.fromJSON(locationJSON);

        if (location.isValid()) {
            // Read times
            totalTime = json.optLong("total", 0);
            confirmedTime = json.optLong("confirmed", 0);
            // The confirm flag is stored under the key confirm_start.
            confirmOpen = json.optBoolean("confirm_start", false);

            // Restart time accrual from now
            lastTick = TimeUtils.now();
        }
    }

    public final JSONObject toJSON() {
        JSONObject json = null;

        try {
            json = new JSONObject();
            JsonUtils.put(json, "base", location.toJSON());

            if (location.isValid()) {
                // Accrues so the saved totals include the time up to the save.
                accrueTime();

                JsonUtils.put(json, "total", totalTime);
                JsonUtils.put(json, "confirmed", confirmedTime);
                JsonUtils.put(json, "confirm_start", confirmOpen);

            }
        } catch (Exception e) {
            // On an error, the object built so far is returned.
            Timber.e("Exception: %s", e.getMessage());
        }

        return json;
    }

}
