package com.obletia.telemetry;

/**
 * What is known of the wifi connection; Integer.MAX_VALUE and "" mean unknown, which the trackers
 * fed from it do not count.
 */
public final class WifiScan {
    public int netId;
    public int rssi;
    public int freq;
    public int channel;
    public int bw;
    public int linkSpeed;
    public String bssid;
    public String ssid;
    public String provType;

    public WifiScan() {
        // Every field starts unknown, not 0.
        reset();
    }

    public final void reset() {
        netId = Integer.MAX_VALUE;
        rssi = Integer.MAX_VALUE;
        freq = Integer.MAX_VALUE;
        channel = Integer.MAX_VALUE;
        bw = Integer.MAX_VALUE;
        linkSpeed = Integer.MAX_VALUE;
        // Unknown strings are "", not null, so equals() on them never meets a null receiver.
        bssid = "";
        ssid = "";
        provType = "";
    }
}
