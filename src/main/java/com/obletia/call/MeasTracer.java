/*
 * Persists and restores a cell measurement tracer around its start and stop lifecycle. The
 * constructor gives one ServerConfig to a RemoteProfile and a CellMonitor. It overrides their
 * callbacks so that profile and tracker updates are written to SharedPreferences, while handover
 * events and data samples go to an optional CallListener. start() reloads the saved profile and,
 * if the saved state is no more than twelve hours old, the active measurement report; it then
 * starts timers, network receivers and the phone listener. stop() saves first and then tears all
 * of that down.
 */
package com.obletia.call;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.PhoneStateListener;

import com.obletia.call.CallEvents.Event;
import com.obletia.storage.CellMonitor;
import com.obletia.storage.RemoteProfile;
import com.obletia.storage.ServerConfig;
import com.obletia.telemetry.CellRecord;
import com.obletia.telemetry.CellTracker;
import com.obletia.telemetry.MeasurementReport;
import com.obletia.telemetry.NetworkMonitor;
import com.obletia.call.tracking.session.TrackingSession;
import com.obletia.telemetry.SignalTracker;
import com.obletia.telemetry.TrafficMonitor;
import com.obletia.telemetry.WifiInfo;
import com.obletia.util.JsonUtils;
import com.obletia.util.TimeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public final class MeasTracer
{
    /**
     * Optional receiver of forwarded events. Each callback checks it for null, so leaving it unset
     * simply drops handover events and data samples.
     */
    public CallListener listener = null;

    public final RemoteProfile profileManager;
    public CellMonitor tracerService;

    /**
     * Both stay null when the constructor gets an empty service name. start, saveTracer and commit
     * all check for that, and then neither restore nor write anything.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    public final ServerConfig config;
    /**
     * Guards start and stop against repeated calls and gates every preference write: saveTracer
     * and commit do nothing while it is false.
     */
    boolean started;

    /**
     * serviceName names both the SharedPreferences file and the monitor database; for example
     * "calls" gives the preferences file "calls" and the database "calls_database".
     */
    public MeasTracer(Context context, String serviceName)
    {
        if(serviceName.isEmpty() == false)
        {
            prefs = context.getSharedPreferences(serviceName, Context.MODE_PRIVATE);
            editor = prefs.edit();
        }
        started = false;

        // The same ServerConfig instance is handed to both the profile manager and the monitor, so
        // the values set here reach both.
        config = new ServerConfig(context);
        config.speedTable = SpeedTable.ReportedSamples;
        // 600000 ms is ten minutes; both timeouts below are 10000 ms, ten seconds.
        config.pushPeriodMillis = 600000L;
        config.reconnectTimeoutMillis = 10000;
        config.readWriteTimeoutMillis = 10000;

        // The profile manager is built before tracerService is assigned, and its callback reads
        // tracerService when it runs, so it relies on the constructor having finished by then.
        profileManager = new RemoteProfile(context, config)
        {
            @Override
            public final void onProfileUpdated()
            {
                // The profile is stored only while the tracer is started and has preferences. The
                // JSON takes the form {"profile":{"version":...,"profile":...}}, which start()
                // reads back under the key MeasTracerProfile.
                if(MeasTracer.this.prefs != null && MeasTracer.this.started)
                {
                    // Starts as JsonUtils.EMPTY_JSON, so a failure while building the node still
                    // stores the same default that start() falls back to when the key is absent.
                    String strVal = JsonUtils.EMPTY_JSON;
                    try
                    {
                        JSONObject node = new JSONObject();
                        RemoteProfile profile = MeasTracer.this.profileManager;
                        JSONObject nodeProfile = new JSONObject();
                        JsonUtils.put(nodeProfile, "version", profile.version);
                        JsonUtils.put(nodeProfile, "profile", profile.profile);
                        JsonUtils.put(node, "profile", nodeProfile);
                        strVal = JsonUtils.toJsonString(node);
                    }
                    catch(Exception e)
                    {
                        Timber.e("Exception: %s", e.getMessage());
                    }
                    MeasTracer.this.editor.putString("MeasTracerProfile", strVal);
                }
                // commit sits outside the guard because it carries its own checks for a missing
                // editor and a stopped tracer.
                MeasTracer.this.commit();

                CellMonitor monitor = MeasTracer.this.tracerService;
                // Only a running monitor has its tracker refreshed, so a profile change seen while
                // stopped triggers no refresh.
                if(monitor.running)
                    monitor.tracker.refresh(true);
            }
        };

        // The monitor callbacks either persist state or relay events. Every relay checks listener
        // first, since it may be null.
        tracerService = new CellMonitor(context, config, profileManager, serviceName + "_database")
        {
            @Override
            public final void onUpdate()
            {
                // These are the same two steps as save(): stage the tracer JSON in the editor,
                // then apply it.
                MeasTracer.this.saveTracer();
                MeasTracer.this.commit();
            }

            @Override
            public final void onHandoverEvent(Event event)
            {
                if(MeasTracer.this.listener != null)
                    MeasTracer.this.listener.onEvent(event);
            }

            @Override
            public final void onDataSample(long user, long channel, long peak, TrafficMonitor.NetworkType networkType)
            {
                if(MeasTracer.this.listener != null)
                    MeasTracer.this.listener.onSample(user, channel, peak, networkType);
            }

            @Override
            public final void onDataSampleEnd(long user, long channel, long peak, TrafficMonitor.NetworkType networkType)
            {
                if(MeasTracer.this.listener != null)
                    MeasTracer.this.listener.onSummary(user, channel, peak, networkType);
            }
        };

        // Load our own config defaults
        tracerService.storeLimit = 1000;
        // These limits are set after construction, so they replace whatever the CellMonitor
        // constructor assigned.
        tracerService.fetchLimit = 50000;
    }

    public final void start()
    {
        // A second start while running is ignored, so receivers and the phone listener are not
        // registered twice.
        if(started)
        {
            return;
        }
        Timber.i("Start meastracer");

        // Reestablish profile
        if(prefs != null)
        {
            // Profile restore runs before started becomes true. If applying it leads to
            // onProfileUpdated, that callback writes nothing, because both its write and commit
            // are guarded by started.
            try
            {
                JSONObject node = JsonUtils.parse(prefs.getString("MeasTracerProfile", JsonUtils.EMPTY_JSON));
                RemoteProfile profile = profileManager;
                JSONObject nodeProfile = node.optJSONObject("profile");
                // A stored value without a "profile" object leaves the profile manager untouched.
                if(nodeProfile != null)
                {
                    profile.version = nodeProfile.optString("version", "");
                    profile.profile = nodeProfile.optString("profile", JsonUtils.EMPTY_JSON);
                    // When either key is absent, version falls back to an empty string and the
                    // profile text to JsonUtils.EMPTY_JSON.
                    profile.applyProfile(profile.profile);
                }
            }
            catch(Exception e)
            {
                Timber.e("Exception: %s", e.getMessage());
            }
        }

        // Restore profile and data samples from sharedPreferences
        if(prefs != null)
        {
            try
            {
                // Reads the JSON written by saveTracer: push_time, the two timer durations, and
                // tracer.active.record.
                JSONObject node = JsonUtils.parse(prefs.getString("MeasTracer", JsonUtils.EMPTY_JSON));

                // Timer durations are restored even when the report is too old to restore. A
                // missing value gives 60000 ms, one minute.
                profileManager.ticker.setDuration(node.optLong("timer_profile", 60000));
                tracerService.retryTimer.setDuration(node.optLong("timer_tracer", 60000));

                // A missing push_time reads as 0, which makes elapsed equal to the full current
                // time. That is far past the limit, so nothing further is restored.
                long pushed = node.optLong("push_time", 0);
                long elapsed = TimeUtils.now() - pushed;
                // The limit is 43,200,000 ms. For example, state pushed 13 hours ago gives elapsed
                // 46,800,000 and is dropped, while state pushed 2 hours ago gives 7,200,000 and is
                // restored.
                if((elapsed > 12 * 60 * 60 * 1000) || (elapsed < 0))
                {
                    // stored state is too old or from the future, it is not restored
                }
                else
                {
                    JSONObject nodeSrv = node.optJSONObject("tracer");
                    if(nodeSrv != null)
                    {
                        CellTracker trc = tracerService.tracker;
                        JSONObject nodeTracker = nodeSrv.optJSONObject("active");
                        if(nodeTracker != null)
                        {
                            // saveTracer leaves out "record" when there is no active report. In
                            // that case activeReport keeps its current value and onRestored is not
                            // called.
                            if(nodeTracker.has("record"))
                            {
                                // The report is created as soon as the key exists. If "record" is
                                // not an object, an empty report is kept and onRestored still
                                // runs.
                                trc.activeReport = new MeasurementReport(trc.profile);
                                MeasurementReport rep = trc.activeReport;

                                JSONObject nodeReport = nodeTracker.optJSONObject("record");
                                if(nodeReport != null)
                                {
                                    rep.appFrom = TimeUtils.parse(nodeReport.optString("APP_FROM"));
                                    rep.model = nodeReport.optString("MODEL");
                                    rep.osVersion = nodeReport.optString("OS");
                                    rep.wifi5ghz.value = nodeReport.optBoolean("WIFI5GHZ");
                                    rep.smplStart = TimeUtils.parse(nodeReport.optString("SMPL_START"));
                                    rep.smplEnd = TimeUtils.parse(nodeReport.optString("SMPL_END"));
                                    rep.smplLat = nodeReport.optDouble("SMPL_LAT");
                                    rep.smplLon = nodeReport.optDouble("SMPL_LON");
                                    rep.operator.set(nodeReport.optString("HMCC"), nodeReport.optString("HMNC"));

                                    // cells is emptied so that only entries from the saved array
                                    // end up in the report.
                                    rep.cells.clear();

                                    JSONArray nodeRecords = nodeReport.optJSONArray("SMPL_MEAS");
                                    if(nodeRecords != null)
                                    {
                                        for (int i = 0; i < nodeRecords.length(); i++)
                                        {
                                            // optJSONObject yields null for an element that is not
                                            // an object. A CellRecord is still created and stored
                                            // for it, holding only its constructor defaults.
                                            JSONObject nodeCell = nodeRecords.optJSONObject(i);

                                            CellRecord cell = new CellRecord();
                                            if(nodeCell != null)
                                            {
                                                // ID becomes the key under which this cell is put
                                                // into rep.cells at the end of the loop.
                                                cell.cellId = nodeCell.optString("ID");
                                                cell.speedMin = nodeCell.optInt("SPEED_MIN");
                                                cell.speedMax = nodeCell.optInt("SPEED_MAX");

                                                cell.roaming.read(nodeCell, "ROAMING");
                                                cell.plmn.set(nodeCell.optString("MCC"), nodeCell.optString("MNC"));

                                                // a missing value or the text "null" both mean no operator name
                                                cell.netOperator.name = null;
                                                if(!nodeCell.isNull("NET_OPERATOR"))
                                                {
                                                    String operatorName = nodeCell.optString("NET_OPERATOR");
                                                    cell.netOperator.name = operatorName.equalsIgnoreCase("null") ? null : operatorName;
                                                }

                                                cell.volte.read(nodeCell, "VOLTE_AVA");
                                                cell.netType.read(nodeCell, "NET");
                                                cell.cid.read(nodeCell, "CID");
                                                cell.rnc.read(nodeCell, "RNC");
                                                cell.lac.read(nodeCell, "LAC");
                                                cell.tac.read(nodeCell, "TAC");
                                                cell.psc.read(nodeCell, "PSC");
                                                cell.pci.read(nodeCell, "PCI");
                                                cell.arfcn.read(nodeCell, "ARFCN");
                                                cell.visibility.read(nodeCell, "VIS");
                                                cell.wifi.read(nodeCell, "WIFI");
                                                cell.loss.read(nodeCell, "LOSS");
                                                cell.speed.read(nodeCell, "SPEED");
                                                cell.smartMode.read(nodeCell, "SMART_MODE");
                                                cell.smartState.read(nodeCell, "SMART_STATE");
                                                cell.qposNet.read(nodeCell, "QPOS_NET");
                                                cell.qposGps.read(nodeCell, "QPOS_GPS");
                                                cell.networkGeneration.read(nodeCell, "TYPE");
                                                cell.callSession.read(nodeCell, "STATE");
                                                cell.callEvents.read(nodeCell, "CALL_EVENTS");
                                                cell.dataDlrUsr.read(nodeCell, "DATA_DLR_USR");
                                                cell.dataDlrCnl.read(nodeCell, "DATA_DLR_CNL");
                                                cell.dataDlrMax.read(nodeCell, "DATA_DLR_MAX");
                                                cell.dataUlrUsr.read(nodeCell, "DATA_ULR_USR");
                                                cell.dataUlrCnl.read(nodeCell, "DATA_ULR_CNL");
                                                cell.dataUlrMax.read(nodeCell, "DATA_ULR_MAX");
                                                cell.dataDlv.read(nodeCell, "DATA_DLV");
                                                cell.dataUlv.read(nodeCell, "DATA_ULV");
                                                cell.wifiDataDlrUsr.read(nodeCell, "WIFI_DATA_DLR_USR");
                                                cell.wifiDataDlrCnl.read(nodeCell, "WIFI_DATA_DLR_CNL");
                                                cell.wifiDataDlrMax.read(nodeCell, "WIFI_DATA_DLR_MAX");
                                                cell.wifiDataUlrUsr.read(nodeCell, "WIFI_DATA_ULR_USR");
                                                cell.wifiDataUlrCnl.read(nodeCell, "WIFI_DATA_ULR_CNL");
                                                cell.wifiDataUlrMax.read(nodeCell, "WIFI_DATA_ULR_MAX");
                                                cell.wifiDataDlv.read(nodeCell, "WIFI_DATA_DLV");
                                                cell.wifiDataUlv.read(nodeCell, "WIFI_DATA_ULV");

                                                cell.gRssi.read(nodeCell, "G_RSSI");
                                                cell.gBer.read(nodeCell, "G_BER");
                                                cell.wRscp.read(nodeCell, "W_RSCP");
                                                cell.wEcio.read(nodeCell, "W_ECIO");
                                                cell.lRsrp.read(nodeCell, "L_RSRP");
                                                cell.lRsrq.read(nodeCell, "L_RSRQ");
                                                cell.lCqi.read(nodeCell, "L_CQI");
                                                cell.lSnr.read(nodeCell, "L_SNR");
                                                cell.bDom.read(nodeCell, "B_DOM");

                                                cell.feedback.read(nodeCell, "FB");
                                                cell.feedbackPing.read(nodeCell, "FB_PING");
                                                cell.feedbackDownload.read(nodeCell, "FB_DNLD");
                                                cell.feedbackUpload.read(nodeCell, "FB_UPLD");

                                                WifiInfo wifiInfo = cell.wifiInfo;
                                                // WIFI_INFO is optional; without it the record keeps
                                                // the WifiInfo it was constructed with.
                                                JSONObject nodeWifiInfo = nodeCell.optJSONObject("WIFI_INFO");
                                                if(nodeWifiInfo != null)
                                                {
                                                    wifiInfo.state.read(nodeWifiInfo, "STATE");
                                                    wifiInfo.bssid.read(nodeWifiInfo, "BSSID");
                                                    wifiInfo.ssid.read(nodeWifiInfo, "SSID");
                                                    wifiInfo.netId.read(nodeWifiInfo, "NET_ID");
                                                    wifiInfo.rssi.read(nodeWifiInfo, "RSSI");
                                                    wifiInfo.freq.read(nodeWifiInfo, "FREQ");
                                                    wifiInfo.channel.read(nodeWifiInfo, "CHANNEL");
                                                    wifiInfo.bw.read(nodeWifiInfo, "BW");
                                                    wifiInfo.linkSpeed.read(nodeWifiInfo, "L_SPEED");
                                                    wifiInfo.provType.read(nodeWifiInfo, "PROV_TYPE");
                                                }
                                            }
                                            // Cells are put under their cellId, so records that
                                            // share an ID are stored under the same key.
                                            rep.cells.put(cell.cellId, cell);
                                        }
                                    }
                                }

                                // Called only after every cell is loaded, so the tracker sees the
                                // complete restored report.
                                trc.onRestored();
                            }
                        }
                    }
                }
            }
            catch(Exception e)
            {
                // Any exception ends the rest of the restore, but start carries on with whatever
                // had been set before it.
                Timber.e("Exception: %s", e.getMessage());
            }
        }

        // Set before the timers and listeners start, so callbacks they fire can already save and
        // commit.
        started = true;

        RemoteProfile profile = profileManager;
        profile.started = true;
        profile.ticker.start();

        // The monitor is marked running before its timers and the phone listener start, so profile
        // updates refresh the tracker from this point on.
        CellMonitor monitor = tracerService;
        monitor.running = true;
        NetworkMonitor network = monitor.tracker.networkMonitor;
        // registered keeps the receivers from being added twice; stop clears it when it
        // unregisters them.
        if(!network.registered)
        {
            // The wifi state and connectivity are read once here, so the monitor holds values
            // before any broadcast arrives.
            if(network.wifiManager != null)
                network.wifiState = network.wifiManager.getWifiState();
            else
                network.wifiState = WifiManager.WIFI_STATE_UNKNOWN;

            NetworkInfo activeNetworkInfo = network.connectivityManager.getActiveNetworkInfo();
            network.wifiConnected = activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI && activeNetworkInfo.isConnected();
            // Device-wide received and sent byte counters are recorded at start.
            network.rxBytes = TrafficStats.getTotalRxBytes();
            network.txBytes = TrafficStats.getTotalTxBytes();
            try
            {
                // Each registration is tried separately, so a failure of one still lets the other
                // be registered; registered is set to true either way.
                network.context.registerReceiver(network.connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            }
            catch(Exception e)
            {
                Timber.e("Exception: %s", e.getMessage());
            }
            try
            {
                network.context.registerReceiver(network.wifiStateReceiver, new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED"));
            }
            catch(Exception e)
            {
                Timber.e("Exception: %s", e.getMessage());
            }
            network.registered = true;
        }
        monitor.retryTimer.start();
        // pollTimer is started only on API 24 (Android 7.0) and later, while stop() stops it on
        // every version.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            monitor.pollTimer.start();
        // listen throws SecurityException when a needed phone permission is missing. The exception
        // is logged and start completes without phone state callbacks.
        try
        {
            // service state, cell location, call state, data connection, data activity and signal strengths
            monitor.telephony.listen(monitor.phoneListener, 497);
        }
        catch(SecurityException e)
        {
            Timber.e("Exception: %s", e.getMessage());
        }
    }

    /**
     * Reverses start: saves, stops the profile ticker, clears tracker state, unregisters
     * receivers, and stops the timers and the phone listener.
     */
    public final void stop()
    {
        if(started==false)
        {
            return;
        }
        Timber.i("Stop meastracer");
        // Must run while started is still true, because saveTracer and commit return at once after
        // that. activeReport is also cleared a few steps below, so saving later would lose it.
        save();

        RemoteProfile profile = profileManager;
        profile.ticker.stop();
        profile.started = false;

        CellMonitor monitor = tracerService;
        monitor.running = false;
        CellTracker tracker = monitor.tracker;
        // Everything the tracker held for the last run is cleared here. A later start that finds
        // no fresh saved record therefore begins without the old cells, signal values, reports or
        // handover state.
        tracker.tracking = false;
        tracker.metrics = null;
        tracker.currentCell.reset();
        tracker.previousCell.reset();
        tracker.signalLevel = Integer.MAX_VALUE;
        tracker.signalQuality = Integer.MAX_VALUE;
        tracker.signalNoise = Integer.MAX_VALUE;
        tracker.session.location.invalidate();
        SignalTracker signalTracker = tracker.signal;
        signalTracker.state.level = Integer.MAX_VALUE;
        signalTracker.state.quality = Integer.MAX_VALUE;
        signalTracker.state.reset();
        tracker.linkTracker.snapshot.reset();
        tracker.sampler.stop();
        tracker.activeReport = null;
        tracker.previousReport = null;
        tracker.handover.reset();
        TrackingSession session = tracker.session;
        session.running = false;
        session.timer.stop();
        NetworkMonitor network = tracker.networkMonitor;
        // Receivers are removed only if start registered them. registered is cleared first, so the
        // flag is false even if unregistering throws.
        if(network.registered)
        {
            network.registered = false;
            network.timer.stop();
            try
            {
                network.context.unregisterReceiver(network.connectivityReceiver);
            }
            catch(Exception e)
            {
                Timber.e("Exception: %s", e.getMessage());
            }
            try
            {
                network.context.unregisterReceiver(network.wifiStateReceiver);
            }
            catch(Exception e)
            {
                Timber.e("Exception: %s", e.getMessage());
            }
        }
        monitor.retryTimer.stop();
        monitor.pollTimer.stop();
        try
        {
            // LISTEN_NONE removes every phone state subscription added in start().
            monitor.telephony.listen(monitor.phoneListener, PhoneStateListener.LISTEN_NONE);
        }
        catch(SecurityException e)
        {
            Timber.e("Exception: %s", e.getMessage());
        }
        monitor.lastCellLocation = null;

        // Cleared last, after the save and teardown above.
        started = false;
    }

    /**
     * Does the same as the monitor's onUpdate callback, and does nothing when stopped or without
     * preferences.
     */
    public final void save()
    {
        saveTracer();
        commit();
    }

    @Override
    public final String toString()
    {
        return this.getClass().getSimpleName() + "[started=" + started + "]";
    }

    /**
     * editor.apply writes staged edits to memory at once and to disk in the background. Without
     * this call, putString edits stay pending.
     */
    final void commit()
    {
        if(editor == null)
            return;
        if(started == false)
            return;
        editor.apply();
    }

    final void saveTracer()
    {
        if(prefs == null)
            return;
        if(started == false)
            return;
        // If an exception occurs, JsonUtils.EMPTY_JSON is stored instead, the same default start()
        // uses when the key is missing.
        String strVal = JsonUtils.EMPTY_JSON;

        // save the active report in the shared preferences
        try
        {
            JSONObject node = new JSONObject();

            // push_time is what start() measures against the twelve-hour limit.
            JsonUtils.put(node, "push_time", TimeUtils.now());
            JsonUtils.put(node, "timer_profile", profileManager.ticker.durationMillis);
            JsonUtils.put(node, "timer_tracer", tracerService.retryTimer.durationMillis);

            JSONObject nodeSrv = new JSONObject();
            {
                CellTracker trc = tracerService.tracker;

                JSONObject nodeTracker = new JSONObject();
                // record is left out when there is no active report, which start() reads as
                // nothing to restore.
                if(trc.activeReport != null)
                    JsonUtils.put(nodeTracker, "record", trc.activeReport.toJson());

                JsonUtils.put(nodeSrv, "active", nodeTracker);
            }
            JsonUtils.put(node, "tracer", nodeSrv); // active cells

            strVal = JsonUtils.toJsonString(node);
        }
        catch (Exception e)
        {
            Timber.e("Exception: %s", e.getMessage());
        }
        // The string is only staged in the editor here; commit must follow to apply it.
        editor.putString("MeasTracer", strVal);
    }

}
