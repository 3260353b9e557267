/*
 * Groups the Wi-Fi trackers that MeasurementReport writes into WIFI_INFO. apply feeds each field
 * of a WifiScan into its matching tracker through start, and reset stops the same nine trackers;
 * neither touches state.
 */
package com.obletia.telemetry;

public final class WifiInfo {

    public final Params.WifiStateParam state;
    public final Params.PlainIntParam netId;
    public final Params.PlainIntParam rssi;
    public final Params.PlainIntParam freq;
    public final Params.PlainIntParam channel;
    public final Params.ChannelWidthParam bw; // bw has NO plain int type
    public final Params.PlainIntParam linkSpeed;
    public final Params.BssidParam bssid;
    public final Params.SsidParam ssid;
    public final Params.ProvTypeParam provType;

    public WifiInfo() {
        state = new Params.WifiStateParam();
        netId = new Params.PlainIntParam();
        rssi = new Params.PlainIntParam();
        freq = new Params.PlainIntParam();
        channel = new Params.PlainIntParam();
        bw = new Params.ChannelWidthParam();
        linkSpeed = new Params.PlainIntParam();
        bssid = new Params.BssidParam();
        ssid = new Params.SsidParam();
        provType = new Params.ProvTypeParam();
    }

    /**
     * Passes each scan field on unchanged; nothing here checks whether the scan holds real data.
     */
    public final void apply(final WifiScan wifiScan) {
        netId.start(wifiScan.netId);
        rssi.start(wifiScan.rssi);
        freq.start(wifiScan.freq);
        channel.start(wifiScan.channel);
        bw.start(wifiScan.bw);
        linkSpeed.start(wifiScan.linkSpeed);
        bssid.start(wifiScan.bssid);
        ssid.start(wifiScan.ssid);
        provType.start(wifiScan.provType);
    }

    /**
     * Stops the same nine trackers that apply starts, in the same order.
     */
    public final void reset() {
        netId.stop();
        rssi.stop();
        freq.stop();
        channel.stop();
        bw.stop();
        linkSpeed.stop();
        bssid.stop();
        ssid.stop();
        provType.stop();
    }
}
