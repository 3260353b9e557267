/*
 * Collects device-level sample data and a map of CellRecord objects, then flattens them into one
 * JSON object in toJson. Top-level keys come from the public fields, the operator Plmn and the
 * wifi5ghz flag. SMPL_MEAS holds one object per cell whose keys mirror the CellRecord fields, with
 * a nested WIFI_INFO object built from the record's WifiInfo. The RemoteProfile given at
 * construction matters only at the very end, when its disabledKeys are stripped from the result.
 * Callers fill the public fields and the cells map before calling toJson.
 */
package com.obletia.telemetry;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obletia.storage.RemoteProfile;
import com.obletia.util.JsonUtils;
import com.obletia.util.TimeUtils;

public final class MeasurementReport {

    /**
     * Read only in toJson, which iterates profile.disabledKeys after the whole report is built; a
     * null profile therefore throws NullPointerException there rather than at construction.
     */
    private RemoteProfile profile;

    public final Params.Plmn operator;
    /**
     * Only the values are serialized; the string keys never appear in the output.
     */
    public final HashMap<String, CellRecord> cells;
    public final FlagParam wifi5ghz;

    public String model;
    public String osVersion;
    /**
     * The three time fields pass through TimeUtils.toSeconds before being written, so they are
     * held here in the unit that method expects.
     */
    public long appFrom;
    public long smplStart;
    public long smplEnd;
    public double smplLat;
    public double smplLon;

    /**
     * Sets only the profile, the operator, the Wi-Fi flag and the empty cell map; the strings stay
     * null and the numbers zero until a caller assigns them.
     */
    public MeasurementReport(final RemoteProfile profile) {
        this.profile = profile;
        this.wifi5ghz = new FlagParam();
        this.operator = new Params.Plmn();
        this.cells = new HashMap<>();
    }

    /**
     * Produces the VERSION 10 report. Every key listed in profile.disabledKeys is removed only
     * from the top-level object at the end, so per-cell keys inside SMPL_MEAS are not affected.
     * Cell order follows HashMap iteration and is not stable.
     */
    public final JSONObject toJson() throws JSONException {
        final JSONObject root = new JSONObject();
        JsonUtils.put(root, "VERSION", 10);
        JsonUtils.put(root, "APP_FROM", TimeUtils.toSeconds(appFrom));
        JsonUtils.put(root, "MODEL", model);
        JsonUtils.put(root, "OS", osVersion);
        wifi5ghz.writeTo(root, "WIFI5GHZ");
        JsonUtils.put(root, "SMPL_START", TimeUtils.toSeconds(smplStart));
        JsonUtils.put(root, "SMPL_END", TimeUtils.toSeconds(smplEnd));
        JsonUtils.put(root, "SMPL_LAT", smplLat);
        JsonUtils.put(root, "SMPL_LON", smplLon);
        // The Plmn fields are read directly through package access; if the operator was never set
        // or was cleared, both values passed are null.
        JsonUtils.put(root, "HMCC", operator.mcc);
        JsonUtils.put(root, "HMNC", operator.mnc);
        final JSONArray array = new JSONArray();
        // Each record becomes a fresh JSONObject, and each tracker is handed that object together
        // with its key name.
        for (final CellRecord record : cells.values()) {
            final JSONObject object = new JSONObject();
            JsonUtils.put(object, "ID", record.cellId);
            JsonUtils.put(object, "SPEED_MIN", record.speedMin);
            JsonUtils.put(object, "SPEED_MAX", record.speedMax);
            // cell params
            record.roaming.writeTo(object, "ROAMING");
            JsonUtils.put(object, "MCC", record.plmn.mcc);
            JsonUtils.put(object, "MNC", record.plmn.mnc);
            // Unlike the other fields, NET_OPERATOR is put directly on the JSONObject and only
            // when a name exists, so a null name leaves the key out entirely.
            if (record.netOperator.name != null) {
                object.put("NET_OPERATOR", String.valueOf(record.netOperator.name));
            }
            record.volte.writeTo(object, "VOLTE_AVA");
            record.netType.writeTo(object, "NET");
            record.cid.writeTo(object, "CID");
            record.rnc.writeTo(object, "RNC");
            record.lac.writeTo(object, "LAC");
            record.tac.writeTo(object, "TAC");
            record.psc.writeTo(object, "PSC"); // 3G PSC
            record.pci.writeTo(object, "PCI");
            record.arfcn.writeTo(object, "ARFCN");
            record.visibility.writeTo(object, "VIS");
            record.wifi.writeTo(object, "WIFI");
            record.loss.writeTo(object, "LOSS");
            record.speed.writeTo(object, "SPEED");
            record.smartMode.writeTo(object, "SMART_MODE");
            record.smartState.writeTo(object, "SMART_STATE");
            record.qposNet.writeTo(object, "QPOS_NET");
            record.qposGps.writeTo(object, "QPOS_GPS");
            record.networkGeneration.writeTo(object, "TYPE");
            record.callSession.writeTo(object, "STATE");
            record.callEvents.writeTo(object, "CALL_EVENTS");
            // throughput params
            record.dataDlrUsr.writeTo(object, "DATA_DLR_USR");
            record.dataDlrCnl.writeTo(object, "DATA_DLR_CNL");
            record.dataDlrMax.writeTo(object, "DATA_DLR_MAX");
            record.dataUlrUsr.writeTo(object, "DATA_ULR_USR");
            record.dataUlrCnl.writeTo(object, "DATA_ULR_CNL");
            record.dataUlrMax.writeTo(object, "DATA_ULR_MAX");
            record.dataDlv.writeTo(object, "DATA_DLV");
            record.dataUlv.writeTo(object, "DATA_ULV");
            // throughput params, wifi
            record.wifiDataDlrUsr.writeTo(object, "WIFI_DATA_DLR_USR");
            record.wifiDataDlrCnl.writeTo(object, "WIFI_DATA_DLR_CNL");
            record.wifiDataDlrMax.writeTo(object, "WIFI_DATA_DLR_MAX");
            record.wifiDataUlrUsr.writeTo(object, "WIFI_DATA_ULR_USR");
            record.wifiDataUlrCnl.writeTo(object, "WIFI_DATA_ULR_CNL");
            record.wifiDataUlrMax.writeTo(object, "WIFI_DATA_ULR_MAX");
            record.wifiDataDlv.writeTo(object, "WIFI_DATA_DLV");
            record.wifiDataUlv.writeTo(object, "WIFI_DATA_ULV");
            // signal params
            record.gRssi.writeTo(object, "G_RSSI");
            record.gBer.writeTo(object, "G_BER");
            record.wRscp.writeTo(object, "W_RSCP");
            record.wEcio.writeTo(object, "W_ECIO");
            record.lRsrp.writeTo(object, "L_RSRP");
            record.lRsrq.writeTo(object, "L_RSRQ");
            record.lCqi.writeTo(object, "L_CQI");
            record.lSnr.writeTo(object, "L_SNR");
            record.bDom.writeTo(object, "B_DOM");
            // feedback params
            record.feedback.writeTo(object,"FB");
            record.feedbackPing.writeTo(object,"FB_PING");
            record.feedbackDownload.writeTo(object,"FB_DNLD");
            record.feedbackUpload.writeTo(object,"FB_UPLD");
            // wifi state
            final WifiInfo wInfo = record.wifiInfo;
            final JSONObject wifiRoot = new JSONObject();
            wInfo.state.writeTo(wifiRoot, "STATE");
            wInfo.bssid.writeTo(wifiRoot, "BSSID");
            wInfo.ssid.writeTo(wifiRoot, "SSID");
            wInfo.netId.writeTo(wifiRoot, "NET_ID");
            wInfo.rssi.writeTo(wifiRoot, "RSSI");
            wInfo.freq.writeTo(wifiRoot, "FREQ");
            wInfo.channel.writeTo(wifiRoot, "CHANNEL");
            wInfo.bw.writeTo(wifiRoot, "BW");
            wInfo.linkSpeed.writeTo(wifiRoot, "L_SPEED");
            wInfo.provType.writeTo(wifiRoot, "PROV_TYPE");
            JsonUtils.put(object, "WIFI_INFO", wifiRoot);
            // add single mmt
            array.put(object);
        }
        JsonUtils.put(root, "SMPL_MEAS", array);
        // Removal runs on the finished root, so a listed key such as SMPL_MEAS drops the whole
        // cell array; JSONObject.remove ignores names that are not present.
        for (final String paramName : profile.disabledKeys) {
            root.remove(paramName);
        }
        return root;
    }

}
