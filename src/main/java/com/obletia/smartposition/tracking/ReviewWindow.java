/*
 * Holds the last valid location and decides when it has been held long enough to be reviewed
 * again. A caller feeds fixes through onLocation and movement through setActive. While the window
 * is not active and holds a valid location it is idle, and checkReview invalidates the location
 * once its duration() reaches reviewLimit. Stopping movement stamps the location with the current
 * time, so the count starts again from the stop. The changed flag is set on every store or expiry,
 * and nothing in this class clears it.
 */
package com.obletia.smartposition.tracking;

import com.obletia.smartposition.SmartLocation;

/**
 * Tracks review window.
 */
public final class ReviewWindow {

    // Review time limit
    public int reviewLimit = 0;

    // Using this location to determine if review period has expired
    public final SmartLocation location = new SmartLocation();

    // Flags
    public boolean active = false;
    /**
     * Raised by onLocation and expire; nothing in this class lowers it.
     */
    public boolean changed = false;

    public ReviewWindow() {
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Public accessors
    //////////////////////////////////////////////////////////////////////////////////////////////

    public final boolean isIdle() {
        return (location.isValid() && !active);
    }

    public final long getTimeToReviewMs() {
        long result = Long.MAX_VALUE;

        if (isIdle()) {
            final long dt = Math.max(0, location.duration());
            // Example: reviewLimit 60000 and duration 58500 give 1500, while duration 59500 gives
            // the 1000 ms floor. When not idle the result stays Long.MAX_VALUE.
            result = Math.max(1000, (reviewLimit - dt));
        }

        return result;
    }

    public final void setActive(final boolean moving) {
        if (active != moving) {
            active = moving;
            // Stopping restamps the location so the review period counts from the stop, then
            // checkReview runs at once.
            if (!active && location.isValid()) {
                location.setTimestampToNow();
            }
            checkReview();
        }
    }

    public final void onLocation(final SmartLocation rawLocation) {
        // An invalid fix expires the window instead of being stored.
        if (rawLocation.isValid()) {
            this.location.copyLocation(rawLocation);
            changed = true;
        } else {
            expire();
        }
    }

    public final void checkReview() {
        if (!isIdle()) {
            return;
        }

        // Negative durations count as zero.
        final long dt = Math.max(0, location.duration());

        boolean reviewExpired = false;

        if ((dt >= reviewLimit)) {
            reviewExpired = true;
        }

        if (reviewExpired) {
            expire();
        }
    }

    public final boolean isValid() {
        return (location != null) && location.isValid();
    }

    public final void expire() {
        location.invalidate();
        changed = true;
    }

    @Override
    public final String toString() {
        final String result =
                this.getClass().getSimpleName()
                        + "[valid=" + isValid()
                        + ", active=" + active
                        + ", changed=" + changed
                        + ", time_to_review=" + getTimeToReviewMs()
                        + "]";
        return result;
    }
}
