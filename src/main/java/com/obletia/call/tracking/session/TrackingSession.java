package com.obletia.call.tracking.session;

import com.obletia.smartposition.SmartLocation;
import com.obletia.storage.ServerConfig;
import com.obletia.telemetry.CellTracker;
import com.obletia.util.CountdownTimer;

/**
 * The sample of the tracker's active report: it runs for the push period from its start, keeps
 * the last fix and the first one as its reference point, and the speed range of the open record.
 */
public final class TrackingSession {
    public final ServerConfig config;
    public final CountdownTimer timer;
    public final SmartLocation location = new SmartLocation();
    public boolean running = false;
    public ReferencePoint referencePoint = null;
    /**
     * Copied into the key and range of each record that openCell opens; both start at -1.
     */
    public int speedFrom = -1;
    public int speedTo = -1;
    private final CellTracker tracker;

    public TrackingSession(final CellTracker tracker, ServerConfig config) {
        this.tracker = tracker;
        this.config = config;
        this.timer = new CountdownTimer() {
            @Override
            public final void onFinish() {
                tracker.closeReport();
            }
        };
    }

    /** Brings the tracker up to date; the session's first valid fix becomes its reference point. */
    public final void update() {
        tracker.update();
        // Only the first valid fix taken while running counts; openReport clears it and onRestored
        // restores it.
        if (running && referencePoint == null && location.isValid()) {
            referencePoint = new ReferencePoint(location.getLatitude(), location.getLongitude());
            // Also stored on the report, so a restored report gets its reference point back.
            tracker.activeReport.smplLat = referencePoint.latitude;
            tracker.activeReport.smplLon = referencePoint.longitude;
        }
    }

    public final boolean isActive() {
        return tracker.isReady();
    }

    public final void onAreaLeft() {
        tracker.closeReport();
    }

    public final void openStats() {
        tracker.openCell();
    }

    public final void closeStats() {
        tracker.restartCell();
    }
}
