/*
 * Counts elapsed time without any location: a total, plus a confirmed time that grows only while
 * confirmOpen is set. accrueTime adds the time since lastTick to one or both totals and moves
 * lastTick forward; toString and toJSON call it first. Nothing in this class compares the totals
 * to the limits or opens the confirm window, so callers set and read those fields directly.
 */
package com.obletia.smartposition.tracking;

import com.obletia.util.JsonUtils;
import com.obletia.util.TimeUtils;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Usage time tracking.
 */
public final class UsageTimer {

    // Total time limit, confirmed time limit
    public long totalLimit = Long.MAX_VALUE;
    public long confirmedLimit = Long.MAX_VALUE;

    // Time tracking
    public long lastTick = TimeUtils.now();
    public long total = 0;
    public long confirmed = 0;
    public boolean confirmOpen = false;

    // Flags
    public boolean changed = false;
    /**
     * Set by use; reset leaves it unchanged and nothing here clears it.
     */
    public boolean inUse = false;

    public UsageTimer() {
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Accessors
    //////////////////////////////////////////////////////////////////////////////////////////////

    public final boolean isInUse() {
        return inUse;
    }

    public final void use() {
        // reset restarts lastTick and zeroes the totals before the timer is marked in use.
        reset();

        inUse = true;
        changed = true;
    }

    public final void reset() {
        lastTick = TimeUtils.now();
        total = 0;
        confirmed = 0;
        confirmOpen = false;
        changed = true;
    }

    public final void accrueTime() {
        // Unlike StayTracker, accrual has no validity check and runs whether or not the timer is
        // in use.
        long nowMs = TimeUtils.now();

        if (confirmOpen) {
            long duration = Math.max(0, nowMs - lastTick);
            confirmed += duration;
        }
        // Example: lastTick 1000 and now 4000 add 3000 to total, and also to confirmed if the
        // window is open.
        long duration = Math.max(0, nowMs - lastTick);
        total += duration;
        lastTick = nowMs;
    }

    @Override
    public final String toString() {
        accrueTime();
        // valid is always printed as true, because the timer has no location to check.
        final String result =
                this.getClass().getSimpleName()
                + "[valid=" + true
                + ", in_use=" + isInUse()
                + ", changed=" + changed
                + ", total=" + total
                + ", confirmed=" + confirmed
                + ", confirmed_open=" + confirmOpen
                + "]";
        return result;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // JSON
    //////////////////////////////////////////////////////////////////////////////////////////////

    public final JSONObject toJSON() {
        // Accrues before saving so the stored totals are current; inUse and lastTick are not
        // written.
        accrueTime();

        JSONObject json = null;

        try {
            json = new JSONObject();

            JsonUtils.put(json, "total", total);
            JsonUtils.put(json, "confirmed", confirmed);
            JsonUtils.put(json, "confirm_start", confirmOpen);
        } catch (Exception e) {
            Timber.e("Exception: %s", e.getMessage());
        }

        return json;
    }
}
