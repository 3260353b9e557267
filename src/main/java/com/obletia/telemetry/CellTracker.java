package com.obletia.telemetry;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.obletia.call.CallEvents.Event;
import com.obletia.call.tracking.session.ReferencePoint;
import com.obletia.call.tracking.session.TrackingSession;
import com.obletia.storage.RemoteProfile;
import com.obletia.storage.ServerConfig;
import com.obletia.util.TimeUtils;

/**
 * Keeps the active report and its open cell record: one record per cell key and speed range.
 * CellMonitor feeds it the telephony state, ServiceHandler the accepted fixes. Tracking is on once
 * refresh(true) runs; the session then closes the report when its period ends or its area is left,
 * and hands it to onMeasurement.
 */
public abstract class CellTracker {
    public final RemoteProfile profile;
    final ServerConfig config;
    public final TelephonyManager telephony;
    public final SignalTracker signal = new SignalTracker();
    public final HandoverState handover = new HandoverState(this);
    public final WifiHolder linkTracker = new WifiHolder();
    public final NetworkMonitor networkMonitor;
    public final TrafficMonitor sampler;
    public final TrackingSession session;
    public final Params.Plmn simPlmn = new Params.Plmn();
    public final Params.Plmn netPlmn = new Params.Plmn();
    public final RadioState currentCell = new RadioState();
    public final RadioState previousCell = new RadioState();

    public MeasurementReport activeReport;
    public MeasurementReport previousReport;
    /** The open record of the active report, null while none is open. */
    public CellRecord metrics;
    public boolean tracking = false;
    public boolean roaming = false;
    public int serviceState = Integer.MAX_VALUE;
    public int callState = TelephonyManager.CALL_STATE_IDLE;
    public int dataState = TelephonyManager.DATA_DISCONNECTED;
    public int signalLevel = Integer.MAX_VALUE;
    public int signalQuality = Integer.MAX_VALUE;
    public int signalNoise = Integer.MAX_VALUE;

    /**
     * Stamped into every report's appFrom, so all reports of this instance share one start.
     */
    private final long appStart = TimeUtils.now();
    // the highest download figures of the current data activity, reported when it ends
    private long summaryUser;
    private long summaryChannel;
    private long summaryPeak;

    public CellTracker(Context context, ServerConfig config, RemoteProfile profile, TelephonyManager telephony) {
        this.profile = profile;
        this.config = config;
        this.telephony = telephony;
        this.networkMonitor = new NetworkMonitor(context, this);
        this.session = new TrackingSession(this, config);
        this.sampler = new TrafficMonitor() {
            @Override
            protected void onDownloadSample(long average, long capacity, long peak, long bytes, long time, NetworkType type) {
                // Invalid samples are dropped before anything else, so they do not reach the
                // summary either.
                if (type == NetworkType.NOT_VALID) {
                    return;
                }
                final CellRecord r = metrics;
                // Without an open record, samples still feed the summary and onDataSample.
                if (r != null && type == NetworkType.MOBILE) {
                    record(r.dataDlrUsr, r.dataDlrCnl, r.dataDlrMax, r.dataDlv, average, capacity, peak, bytes);
                } else if (r != null) {
                    record(r.wifiDataDlrUsr, r.wifiDataDlrCnl, r.wifiDataDlrMax, r.wifiDataDlv, average, capacity, peak, bytes);
                }
                summaryUser = Math.max(summaryUser, average);
                summaryChannel = Math.max(summaryChannel, capacity);
                summaryPeak = Math.max(summaryPeak, peak);
                onDataSample(average, capacity, peak, type);
            }

            @Override
            protected void onUploadSample(long average, long capacity, long peak, long bytes, long time, NetworkType type) {
                final CellRecord r = metrics;
                if (r != null && type == NetworkType.MOBILE) {
                    record(r.dataUlrUsr, r.dataUlrCnl, r.dataUlrMax, r.dataUlv, average, capacity, peak, bytes);
                } else if (r != null && type == NetworkType.WIFI) {
                    record(r.wifiDataUlrUsr, r.wifiDataUlrCnl, r.wifiDataUlrMax, r.wifiDataUlv, average, capacity, peak, bytes);
                }
            }
        };
    }

    public abstract void onEvent(Event event);

    public abstract void onMeasurement(MeasurementReport measurementReport);

    public abstract void onDataSample(long user, long channel, long peak, TrafficMonitor.NetworkType networkType);

    public abstract void onDataSampleEnd(long user, long channel, long peak, TrafficMonitor.NetworkType networkType);

    private static void record(Params.ThroughputParam user, Params.ThroughputParam channel, Params.ThroughputParam max,
                               Params.PositiveParam volume, long average, long capacity, long peak, long bytes) {
        // The (int) cast keeps the low 32 bits, so a figure above Integer.MAX_VALUE wraps.
        user.start((int) average);
        channel.start((int) capacity);
        max.start((int) peak);
        volume.add((int) bytes);
    }

    /** Tracking is on and the session of the active report runs. */
    public final boolean isReady() {
        return tracking && activeReport != null && session.running;
    }

    /**
     * Closes the active report once its period has passed on the wall clock, which goes on while
     * the session timer's handler sleeps.
     */
    public final void update() {
        // For example, with a 600000 ms period and a start at t, the first update at or after
        // t+600000 closes the report even if the timer has not fired.
        if (session.running && TimeUtils.now() - activeReport.smplStart >= config.pushPeriodMillis) {
            closeReport();
        }
    }

    /** Turns tracking on or off; on, it opens a report when none is active and the open cell. */
    public final void refresh(boolean enabled) {
        tracking = enabled;
        // Turning tracking off leaves the active report and the open record as they are.
        // closeReport then opens no new report.
        if (!tracking) {
            return;
        }
        if (activeReport == null) {
            openReport();
        }
        // Does nothing while a record is open or the session does not run.
        openCell();
    }

    /** A restored active report goes on for what is left of its period, from its reference point. */
    public final void onRestored() {
        // activeReport must already be set when this runs.
        final MeasurementReport report = activeReport;
        session.running = true;
        // The time left is start + period - now. For example, a report started 4 min ago with a 10
        // min period gets 6 min.
        session.timer.startFor(report.smplStart + config.pushPeriodMillis - TimeUtils.now());
        // A stored 0,0 counts as no point, and the next valid fix sets a new one.
        session.referencePoint = (report.smplLat != 0 || report.smplLon != 0)
                ? new ReferencePoint(report.smplLat, report.smplLon) : null;
    }

    /** A new SIM closes the active report; the next one carries the new home PLMN. */
    public final void setSimChanged(boolean changed) {
        if (changed && activeReport != null) {
            closeReport();
        }
    }

    /**
     * Opens the record of the current cell and speed range when none is open, taking the cell's
     * identity and the wifi state into it.
     */
    public final void openCell() {
        // At most one record is open at a time. A second call keeps the first.
        if (metrics != null || !isReady()) {
            return;
        }
        final RadioState state = signal.state;
        // For example, the cell key plus "/30/80" for the 30 to 80 km/h range. The same cell at
        // another speed gets a record of its own.
        final String key = TrafficUtils.buildKey(netPlmn, state) + "/" + session.speedFrom + "/" + session.speedTo;
        CellRecord r = activeReport.cells.get(key);
        // A cell seen again in the same report reuses its record, so its figures add up.
        if (r == null) {
            r = new CellRecord();
            r.cellId = key;
            r.speedMin = session.speedFrom;
            r.speedMax = session.speedTo;
            activeReport.cells.put(key, r);
        }
        // Identity fields are overwritten on every open with the latest values.
        r.plmn.copyFrom(netPlmn);
        r.roaming.value = roaming;
        r.netOperator.name = telephony.getNetworkOperatorName();
        r.netType.setValue(state.generation);
        r.cid.setValue(state.cellId);
        r.rnc.setValue(state.rncId);
        r.lac.setValue(state.lac);
        r.tac.setValue(state.tac);
        r.psc.setValue(state.psc);
        r.pci.setValue(state.pci);
        r.arfcn.setValue(state.arfcn);
        for (final Params.ThroughputParam p : new Params.ThroughputParam[] {r.dataDlrUsr, r.dataDlrCnl, r.dataDlrMax,
                r.dataUlrUsr, r.dataUlrCnl, r.dataUlrMax}) {
            p.forNetGen = state.generation;
        }
        // mobile rates count from the wifi minimums
        r.dataDlrUsr.forMinValue = r.wifiDataDlrUsr.forMinValue;
        r.dataDlrCnl.forMinValue = r.wifiDataDlrCnl.forMinValue;
        r.dataDlrMax.forMinValue = r.wifiDataDlrMax.forMinValue;
        r.dataUlrUsr.forMinValue = r.wifiDataUlrUsr.forMinValue;
        r.dataUlrCnl.forMinValue = r.wifiDataUlrCnl.forMinValue;
        r.dataUlrMax.forMinValue = r.wifiDataUlrMax.forMinValue;
        // Network generation and call session start only while the service state is 0, which is
        // ServiceState.STATE_IN_SERVICE.
        if (serviceState == 0) {
            r.networkGeneration.start(state.code);
            r.callSession.updateCallSession(callState, dataState);
        }
        r.visibility.start();
        r.wifiInfo.state.start(networkMonitor.wifiState);
        if (networkMonitor.wifiConnected) {
            r.wifi.start();
            r.wifiInfo.apply(linkTracker.snapshot);
        }
        metrics = r;
    }

    /** Closes the open record: its timings stop and no record is open. */
    public final void restartCell() {
        final CellRecord r = metrics;
        if (r == null) {
            return;
        }
        metrics = null;
        // visibility, wifi and wifiInfo are handled separately below. A new TimeTracker in
        // CellRecord stops only if it is added to this list.
        for (final TimeTracker t : new TimeTracker[] {r.speed, r.qposNet, r.qposGps, r.networkGeneration, r.callSession,
                r.gRssi, r.gBer, r.wRscp, r.wEcio, r.lRsrp, r.lRsrq, r.lCqi, r.lSnr, r.bDom,
                r.dataDlrUsr, r.dataDlrCnl, r.dataDlrMax, r.dataUlrUsr, r.dataUlrCnl, r.dataUlrMax,
                r.wifiDataDlrUsr, r.wifiDataDlrCnl, r.wifiDataDlrMax, r.wifiDataUlrUsr, r.wifiDataUlrCnl,
                r.wifiDataUlrMax, r.wifiInfo.state}) {
            t.stop();
        }
        r.visibility.stop();
        r.wifi.stop();
        r.wifiInfo.reset();
    }

    /** Closes the open record and opens the one of the current cell. */
    public final void closeCell() {
        restartCell();
        openCell();
    }

    /**
     * Ends the active report: SMPL_END is set and a report that holds cells goes to
     * onMeasurement. While tracking is on, the next report opens at once.
     */
    public final void closeReport() {
        // The open record stops before the report is stamped and handed on.
        restartCell();
        session.running = false;
        session.timer.stop();
        if (activeReport != null) {
            activeReport.smplEnd = TimeUtils.now();
            previousReport = activeReport;
            activeReport = null;
            // A report without any cell record is dropped instead of being passed to
            // onMeasurement.
            if (!previousReport.cells.isEmpty()) {
                onMeasurement(previousReport);
            }
        }
        // While tracking is on, the next report and its record open at once, so there is no gap
        // between reports.
        if (tracking) {
            openReport();
            openCell();
        }
    }

    private void openReport() {
        final MeasurementReport report = new MeasurementReport(profile);
        report.model = Build.MODEL;
        report.osVersion = Build.VERSION.RELEASE;
        report.appFrom = appStart;
        report.smplStart = TimeUtils.now();
        report.operator.copyFrom(simPlmn);
        report.wifi5ghz.value = networkMonitor.is5GHzSupported();
        activeReport = report;
        // Each report takes its reference point from its own first valid fix.
        session.referencePoint = null;
        session.running = true;
        session.timer.startFor(config.pushPeriodMillis);
    }

    /**
     * Data activity starts the sampler for that network; its end reports the activity's summary
     * and stops it. Activity of the other network is left alone while one is sampled.
     */
    public final void onDataActivity(int type, TrafficMonitor.NetworkType network) {
        final boolean active = type == TelephonyManager.DATA_ACTIVITY_IN || type == TelephonyManager.DATA_ACTIVITY_OUT
                || type == TelephonyManager.DATA_ACTIVITY_INOUT;
        // Only one network is sampled at a time. A start on the other network is ignored until
        // this one ends.
        if (active && !sampler.started) {
            sampler.networkType = network;
            sampler.started = true;
            sampler.sampleTask.start();
            sampler.reportTask.start();
        } else if (!active && sampler.started && sampler.networkType == network) {
            sampler.stop();
            onDataSampleEnd(summaryUser, summaryChannel, summaryPeak, network);
            // The maxima reset so that the next activity's summary starts from zero.
            summaryUser = 0L;
            summaryChannel = 0L;
            summaryPeak = 0L;
        }
    }
}
