/*
 * Holds every per-cell metric for one report entry as a set of tracker objects. Each tracker is
 * created once in the constructor and then updated in place; MeasurementReport.toJson reads each
 * field and writes it under its own JSON key. The tracker fields are final, so the references
 * never change, while cellId and the two speed bounds stay assignable. Most trackers use their
 * no-argument constructor; the Wi-Fi throughput trackers, the two position-source trackers and
 * wEcio are configured differently here.
 */
package com.obletia.telemetry;

import com.obletia.smartposition.SmartPosition;

public final class CellRecord {

    /**
     * Starts as an empty string rather than null and is written unchanged under the cell's ID key.
     */
    public String cellId;

    /**
     * Both bounds start at -1, and toJson writes them as they are when nothing assigns them.
     */
    public int speedMin;
    public int speedMax;

    public final FlagParam roaming;
    public final Params.Plmn plmn;
    public final Params.NetworkTypeParam netType;
    public final Params.VolteParam volte;
    public final Params.NetOperatorParam netOperator;
    public final Params.CellIntParam cid;
    public final Params.CellIntParam rnc;
    public final Params.CellIntParam lac;
    public final Params.CellIntParam tac;
    public final Params.CellIntParam psc;
    public final Params.CellIntParam pci;
    public final Params.CellIntParam arfcn;
    public final Params.VisibilityParam visibility;
    public final Params.WifiParam wifi;
    public final Params.LossParam loss;
    public final Params.SpeedParam speed;
    public final Params.SmartModeParam smartMode;
    public final Params.SmartStateParam smartState;
    /**
     * Two trackers of the same type; each one accepts only locations whose source matches the type
     * given at construction.
     */
    public final Params.PositionSourceParam qposNet;
    public final Params.PositionSourceParam qposGps;
    public final Params.ThroughputParam dataDlrUsr;
    public final Params.ThroughputParam dataDlrCnl;
    public final Params.ThroughputParam dataDlrMax;
    public final Params.ThroughputParam dataUlrUsr;
    public final Params.ThroughputParam dataUlrCnl;
    public final Params.ThroughputParam dataUlrMax;
    public final Params.PositiveParam dataDlv;
    public final Params.PositiveParam dataUlv;
    /**
     * Wi-Fi counterparts of the cellular throughput trackers above. They are built with the
     * byte-argument constructor, which sets forced, so they are enabled without a network
     * generation.
     */
    public final Params.ThroughputParam wifiDataDlrUsr;
    public final Params.ThroughputParam wifiDataDlrCnl;
    public final Params.ThroughputParam wifiDataDlrMax;
    public final Params.ThroughputParam wifiDataUlrUsr;
    public final Params.ThroughputParam wifiDataUlrCnl;
    public final Params.ThroughputParam wifiDataUlrMax;
    public final Params.PositiveParam wifiDataDlv;
    public final Params.PositiveParam wifiDataUlv;
    public final Params.PlainIntParam gRssi;
    public final Params.PlainIntParam gBer;
    public final Params.PlainIntParam wRscp;
    public final Params.PlainIntParam wEcio;
    public final Params.PlainIntParam lRsrp;
    public final Params.PlainIntParam lRsrq;
    public final Params.PlainIntParam lCqi;
    public final Params.PlainIntParam lSnr;
    public final Params.PlainIntParam bDom;
    public final Params.NetworkGenerationParam networkGeneration;
    public final Params.CallSessionParam callSession;
    public final Params.RadioTechParam callEvents;
    public final Params.FeedbackCauseParam feedback;
    public final Params.FeedbackMetricParam feedbackPing;
    public final Params.FeedbackMetricParam feedbackDownload;
    public final Params.FeedbackMetricParam feedbackUpload;
    public final WifiInfo wifiInfo;

    /**
     * Allocates a separate instance for every tracker, so two CellRecord objects never share
     * tracker state.
     */
    public CellRecord() {
        cellId = "";
        speedMin = -1;
        speedMax = -1;
        roaming = new FlagParam();
        plmn = new Params.Plmn();
        netType = new Params.NetworkTypeParam();
        volte = new Params.VolteParam();
        netOperator = new Params.NetOperatorParam();
        cid = new Params.CellIntParam();
        rnc = new Params.CellIntParam();
        lac = new Params.CellIntParam();
        tac = new Params.CellIntParam();
        psc = new Params.CellIntParam();
        pci = new Params.CellIntParam();
        arfcn = new Params.CellIntParam();
        visibility = new Params.VisibilityParam();
        wifi = new Params.WifiParam();
        loss = new Params.LossParam();
        speed = new Params.SpeedParam();
        smartMode = new Params.SmartModeParam();
        smartState = new Params.SmartStateParam();
        // The SourceType passed here is what updateAccuracy compares against, so NETWORK locations
        // reach only qposNet and GPS locations reach only qposGps.
        qposNet = new Params.PositionSourceParam(SmartPosition.SourceType.NETWORK);
        qposGps = new Params.PositionSourceParam(SmartPosition.SourceType.GPS);
        networkGeneration = new Params.NetworkGenerationParam();
        callSession = new Params.CallSessionParam();
        callEvents = new Params.RadioTechParam();
        dataDlrUsr = new Params.ThroughputParam();
        dataDlrCnl = new Params.ThroughputParam();
        dataDlrMax = new Params.ThroughputParam();
        dataUlrUsr = new Params.ThroughputParam();
        dataUlrCnl = new Params.ThroughputParam();
        dataUlrMax = new Params.ThroughputParam();
        dataDlv = new Params.PositiveParam();
        dataUlv = new Params.PositiveParam();
        wifiDataDlrUsr = new Params.ThroughputParam((byte) 0);
        // ThroughputParam.isValidKey rejects keys below forMinValue. The Wi-Fi user rates
        // therefore accept keys from 4 up, while the channel and max rates need at least 256 *
        // 1024 = 262144 for download and 128 * 1024 = 131072 for upload.
        wifiDataDlrUsr.forMinValue = 4;
        wifiDataDlrCnl = new Params.ThroughputParam((byte) 0);
        wifiDataDlrCnl.forMinValue = 256 * 1024;
        wifiDataDlrMax = new Params.ThroughputParam((byte) 0);
        wifiDataDlrMax.forMinValue = 256 * 1024;
        wifiDataUlrUsr = new Params.ThroughputParam((byte) 0);
        wifiDataUlrUsr.forMinValue = 4;
        wifiDataUlrCnl = new Params.ThroughputParam((byte) 0);
        wifiDataUlrCnl.forMinValue = 128 * 1024;
        wifiDataUlrMax = new Params.ThroughputParam((byte) 0);
        wifiDataUlrMax.forMinValue = 128 * 1024;
        wifiDataDlv = new Params.PositiveParam();
        wifiDataUlv = new Params.PositiveParam();
        gRssi = new Params.PlainIntParam();
        gBer = new Params.PlainIntParam();
        wRscp = new Params.PlainIntParam();
        // The only signal tracker here built with the byte constructor, which sets the inherited
        // multiplier to 10; the other eight signal trackers use the default.
        wEcio = new Params.PlainIntParam((byte) 0);
        lRsrp = new Params.PlainIntParam();
        lRsrq = new Params.PlainIntParam();
        lSnr = new Params.PlainIntParam();
        lCqi = new Params.PlainIntParam();
        bDom = new Params.PlainIntParam();
        feedback = new Params.FeedbackCauseParam();
        feedbackPing = new Params.FeedbackMetricParam();
        feedbackDownload = new Params.FeedbackMetricParam();
        feedbackUpload = new Params.FeedbackMetricParam();
        wifiInfo = new WifiInfo();
    }

}
