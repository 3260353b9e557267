package com.obletia.telemetry;

import android.net.TrafficStats;
import android.telephony.ServiceState;

import com.obletia.call.CallEvents.Event;
import com.obletia.util.TimeUtils;

/**
 * The call and handover state that CellMonitor's call rules read and write. Each fired event is
 * counted in the open record's CALL_EVENTS and handed to the tracker.
 */
public final class HandoverState {

    public enum Phase {
        NONE,
        HANDOVER,
        IRAT,
        SRVCC
    }

    /**
     * Mobile byte counts of one direction during a call: the bytes of the latest sample that saw
     * traffic, those of the one before, and when it was taken.
     */
    public static final class Counters {
        public long lastSampleTime;
        public boolean seen;
        public long recentBytes;
        public long priorBytes;
        /**
         * The counter total at the last sample, used as the base for the next difference.
         */
        long total;
    }

    /** Slot 0 counts received bytes, slot 1 sent ones; the drop rules read received traffic. */
    public static final int TRACKED_SLOT = 0;

    public final Counters[] counters = {new Counters(), new Counters()};
    public boolean active;
    public long startTime;
    public long phaseStart;
    public Phase phase;
    public Phase prevPhase;
    public long rat;
    public long pingPongCount;
    public long highRateCount;
    public long highRateStart;
    public int serviceState;
    public int prevCallState;
    private boolean badQuality;
    private final CellTracker tracker;

    HandoverState(final CellTracker tracker) {
        this.tracker = tracker;
        reset();
    }

    public final void reset() {
        active = false;
        startTime = 0L;
        phaseStart = 0L;
        phase = Phase.NONE;
        prevPhase = Phase.NONE;
        rat = Integer.MAX_VALUE;
        pingPongCount = 0L;
        highRateCount = 0L;
        highRateStart = 0L;
        serviceState = ServiceState.STATE_IN_SERVICE;
        // -1 matches no TelephonyManager call state, so the first state seen always differs.
        prevCallState = -1;
        badQuality = false;
        // total is kept, but with seen false the next sample only takes a new base from it.
        for (final Counters c : counters) {
            c.lastSampleTime = 0L;
            c.seen = false;
            c.recentBytes = 0L;
            c.priorBytes = 0L;
        }
    }

    /** The call is in valid service. */
    public final boolean isValid() {
        return serviceState == ServiceState.STATE_IN_SERVICE;
    }

    public final long getDuration() {
        return TimeUtils.now() - startTime;
    }

    public final void fire(final Event event) {
        if (event == Event.START) {
            // a call starts in the service state the tracker last saw
            serviceState = tracker.serviceState;
            // BAD_QUAL fires at most once per call, and START rearms it.
            badQuality = false;
        }
        // Without an open record the event is still handed to the tracker, only not counted.
        if (tracker.metrics != null) {
            tracker.metrics.callEvents.increment(event.code);
        }
        tracker.onEvent(event);
    }

    /**
     * Reads the slot's mobile byte counter. A sample that sees the counter grow moves the recent
     * bytes to the prior ones and stamps the time; the first sample of a call only sets the base.
     */
    public final void sample(final int slot) {
        final Counters c = counters[slot];
        final long total = slot == TRACKED_SLOT ? TrafficStats.getMobileRxBytes() : TrafficStats.getMobileTxBytes();
        // A counter that stayed the same or fell moves only the base, and the byte figures keep
        // their values.
        if (c.seen && total > c.total) {
            c.priorBytes = c.recentBytes;
            // For example, totals of 1000 and then 1500 give recentBytes 500.
            c.recentBytes = total - c.total;
            c.lastSampleTime = TimeUtils.now();
        }
        c.seen = true;
        c.total = total;
    }

    /**
     * During a call in service, samples the traffic and fires BAD_QUAL once a call when the
     * quality of the serving RAT is poor: GSM BER class 5 to 7, WCDMA Ec/Io or LTE RSRQ at -15 dB
     * or below.
     */
    public final void onSignal(final SignalTracker signal) {
        if (!active) {
            return;
        }
        // Both directions are sampled on every signal update during a call, whatever the quality.
        for (int i = 0; i < counters.length; i++) {
            sample(i);
        }
        final RadioState s = signal.state;
        final boolean poor = (s.isGsm() && s.gsmBer >= 5 && s.gsmBer <= 7)
                || (s.isWcdma() && s.wcdmaEcio <= -150)
                || (s.isLte() && s.lteRsrq <= -15);
        if (poor && isValid() && !badQuality) {
            badQuality = true;
            fire(Event.BAD_QUAL);
        }
    }
}
