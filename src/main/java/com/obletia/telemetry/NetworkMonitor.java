/*
 * Tracks whether wifi is the active connected network and feeds that into a CellTracker. The
 * connectivity receiver recomputes wifiConnected and calls onWifiChanged. That method refills the
 * tracker's shared WifiScan snapshot from the connection, starts or stops the one-second traffic
 * timer, and starts or stops wifi time on the open CellRecord. The wifi state receiver writes the
 * adapter state and 5 GHz support to the open record and report. The timer runs only between a
 * connected call of onWifiChanged and the next disconnected one.
 */
package com.obletia.telemetry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.obletia.util.CountdownTimer;
import com.obletia.util.ReflectUtil;

/**
 * Follows the wifi connection for a CellTracker: its receivers fill WIFI, WIFI_INFO and WIFI5GHZ,
 * and while wifi is connected its timer reports traffic on the total byte counters as wifi data
 * activity. MeasTracer registers and unregisters the receivers.
 */
public final class NetworkMonitor {
    public final Context context;
    public final WifiManager wifiManager;
    public final ConnectivityManager connectivityManager;
    public final BroadcastReceiver connectivityReceiver;
    public final BroadcastReceiver wifiStateReceiver;
    public final CountdownTimer timer;
    public boolean registered = false;
    public boolean wifiConnected = false;
    /**
     * Adapter state from the last wifi state broadcast; it stays UNKNOWN until the first broadcast
     * arrives.
     */
    public int wifiState = WifiManager.WIFI_STATE_UNKNOWN;
    /**
     * Total counters seen at the previous timer tick. They are kept only to detect change and
     * start at 0.
     */
    public long rxBytes;
    public long txBytes;
    private final CellTracker tracker;

    NetworkMonitor(final Context context, final CellTracker tracker) {
        this.context = context;
        this.tracker = tracker;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The intent is not read. The current default network is fetched afresh, so wifi
                // counts as connected only while it is the active network; a mobile default
                // network makes it false.
                final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                wifiConnected = info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
                onWifiChanged();
            }
        };

        wifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // A broadcast without the extra is stored as UNKNOWN. metrics and activeReport are
                // null when no record is open, so each is written only when present.
                wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                if (tracker.metrics != null) {
                    tracker.metrics.wifiInfo.state.start(wifiState);
                }
                if (tracker.activeReport != null) {
                    tracker.activeReport.wifi5ghz.value = is5GHzSupported();
                }
            }
        };

        // once a second: traffic on the total counters since the last tick is wifi activity
        timer = new CountdownTimer(1000L) {
            @Override
            public void onFinish() {
                final long rx = TrafficStats.getTotalRxBytes();
                final long tx = TrafficStats.getTotalTxBytes();
                // A difference in either counter counts as traffic both ways, with no split into
                // in and out. On a device without these counters both read
                // TrafficStats.UNSUPPORTED every time, so no tick reports movement.
                final boolean moved = rx != rxBytes || tx != txBytes;
                rxBytes = rx;
                txBytes = tx;
                tracker.onDataActivity(moved ? TelephonyManager.DATA_ACTIVITY_INOUT : TelephonyManager.DATA_ACTIVITY_NONE,
                        TrafficMonitor.NetworkType.WIFI);
                // Starting again from onFinish repeats the one-second cycle; the stop in
                // onWifiChanged ends it.
                start();
            }
        };
    }

    final boolean is5GHzSupported() {
        // A device without a wifi service gives a null manager, which is reported as no 5 GHz
        // support.
        return wifiManager != null && wifiManager.is5GHzBandSupported();
    }

    /**
     * Fills the WifiHolder's scan from the connection and passes it on to the open record.
     */
    final void onWifiChanged() {
        final WifiScan scan = tracker.linkTracker.snapshot;
        // The snapshot is shared with the tracker's link tracker and reset on every change, so
        // after a disconnect every field reads unknown.
        scan.reset();
        if (wifiConnected && wifiManager != null) {
            final android.net.wifi.WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                scan.netId = info.getNetworkId();
                scan.rssi = info.getRssi();
                scan.freq = info.getFrequency();
                // Channel from frequency in MHz: 5180 gives (5180 - 5000) / 5 = 36, and 2437 gives
                // (2437 - 2407) / 5 = 6.
                scan.channel = scan.freq >= 5000 ? (scan.freq - 5000) / 5 : (scan.freq - 2407) / 5;
                scan.linkSpeed = info.getLinkSpeed();
                scan.bssid = info.getBSSID();
                scan.ssid = info.getSSID();
                // The Passpoint flag is read by reflection; any result other than Boolean.TRUE,
                // null included, gives STANDARD.
                scan.provType = Boolean.TRUE.equals(ReflectUtil.invokeBooleanMethod(info, "isPasspointAp")) ? "PASSPOINT" : "STANDARD";
                // The channel width of the connected access point comes from the scan results,
                // matched by BSSID. With no match bw stays unknown, and with several matches the
                // last one wins.
                for (final ScanResult result : wifiManager.getScanResults()) {
                    if (result.BSSID != null && result.BSSID.equals(scan.bssid)) {
                        scan.bw = result.channelWidth;
                    }
                }
            }
            // The timer starts even when no connection info could be read.
            timer.start();
        } else {
            timer.stop();
            // A single NONE report on leaving wifi, so the tracker does not keep the last activity
            // the timer gave.
            tracker.onDataActivity(TelephonyManager.DATA_ACTIVITY_NONE, TrafficMonitor.NetworkType.WIFI);
        }
        final CellRecord record = tracker.metrics;
        if (record != null) {
            // The record's wifi info is cleared first, so it only ever holds the scan of the
            // current connection.
            record.wifiInfo.reset();
            if (wifiConnected) {
                record.wifi.start();
                record.wifiInfo.apply(scan);
            } else {
                record.wifi.stop();
            }
        }
    }
}
