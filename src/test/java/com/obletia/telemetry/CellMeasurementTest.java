/*
 * Verifies how telephony readings, location fixes and client commands fill the per-cell records of
 * the active report. The tests also cover how cell keys and IDs are built, which signal values are
 * kept, how the neighbour level is counted, and how fixes pick a speed range. tracking and record
 * are shared with CallEventsTest and TrafficTest: tracking returns a host in service on an LTE
 * cell, and record finds one cell entry by its ID in the SMPL_MEAS array of the active report's
 * JSON.
 */
package com.obletia.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Message;
import android.telephony.CellInfo;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.obletia.Host;
import com.obletia.client.Obletia.FeedbackCause;
import com.obletia.client.ObletiaFeedback;
import com.obletia.client.ObletiaMeasurement;
import com.obletia.service.ServiceMessage;
import com.obletia.smartposition.SmartPosition.Mode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CellMeasurementTest {

    /** Signal strengths as the older platforms hold them, in the fields that CellMonitor reads. */
    static class Strength extends SignalStrength {
        /**
         * 99 and Integer.MAX_VALUE are the starting values; a test overwrites only the fields it
         * needs, and the assertions below expect Integer.MAX_VALUE in RadioState for readings that
         * are absent or rejected.
         */
        int asu = 99;
        int ber = 99;
        int mLteRsrp = Integer.MAX_VALUE;
        int mLteRsrq = Integer.MAX_VALUE;
        int mLteRssnr = Integer.MAX_VALUE;
        int mLteCqi = Integer.MAX_VALUE;

        @Override
        public int getGsmSignalStrength() {
            return asu;
        }

        @Override
        public int getGsmBitErrorRate() {
            return ber;
        }
    }

    /** Started, tracking on, in service on an LTE cell of 262 01 (TAC 0x1234, CI 0x56789, PCI 77). */
    static Host tracking(Mode mode) {
        // No server list is given, so nothing is uploaded during these tests.
        Host h = new Host().create();
        h.register();
        h.send(ServiceMessage.modeMessage(mode));
        h.send(1);
        h.tracer().profileManager.onProfileUpdated();
        h.inService("26201", TelephonyManager.NETWORK_TYPE_LTE);
        h.cell(0x1234, 0x56789, 77);
        return h;
    }

    static JSONObject record(Host h, String id) throws Exception {
        // toJson is called on every lookup, so the entry reflects the report at that moment; an
        // unknown ID fails with the whole array in the message.
        JSONArray cells = h.tracker().activeReport.toJson().getJSONArray("SMPL_MEAS");
        for (int i = 0; i < cells.length(); i++) {
            if (cells.getJSONObject(i).getString("ID").equals(id)) return cells.getJSONObject(i);
        }
        throw new AssertionError(id + " not in " + cells);
    }

    @Test
    public void telephonyFixesAndCommandsFillTheRecordOfTheCellAndSpeed() throws Exception {
        Host h = tracking(Mode.HIGH_ACCURACY);
        Strength s = new Strength();
        s.mLteRsrp = -95;
        s.mLteRsrq = -9;
        s.mLteCqi = 7;
        // RSSNR 125 is expected as L_SNR "12", that is, divided by ten with the remainder dropped.
        s.mLteRssnr = 125;
        h.phone().onSignalStrengthsChanged(s);
        h.phone().onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        h.phone().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
        // A GPS speed of 10 m/s is 36 km/h, so the fix selects the 30-80 range that the record key
        // below ends with.
        h.fix(LocationManager.GPS_PROVIDER, 48.1, 11.5, 5, 10);
        assertTrue(h.codes().contains(303));
        // The first signal update came before any fix; this one is what the speed-keyed record is
        // expected to hold.
        h.phone().onSignalStrengthsChanged(s);

        Message feedback = ServiceMessage.feedbackMessage(new ObletiaFeedback(FeedbackCause.CALL_DROPPED));
        h.send(feedback);
        Message ping = new Message();
        ping.what = 202;
        // The ping time of 35.7 is expected under the FB_PING key "35", with the fraction dropped.
        ping.getData().putParcelable("measurement", new ObletiaMeasurement(FeedbackCause.MEAS_PING_TIME, 35.7));
        h.send(ping);

        // 4660 and 354185 are the TAC 0x1234 and CI 0x56789 in decimal.
        JSONObject r = record(h, "26201.4660.354185/30/80");
        assertEquals(30, r.getInt("SPEED_MIN"));
        assertEquals("262", r.getString("MCC"));
        assertEquals("01", r.getString("MNC"));
        assertEquals("LTE", r.getString("NET"));
        assertEquals("354185", r.getString("CID"));
        assertEquals("4660", r.getString("TAC"));
        assertEquals("77", r.getString("PCI"));
        assertTrue(r.getJSONObject("L_RSRP").has("-95"));
        assertTrue(r.getJSONObject("L_RSRQ").has("-9"));
        assertTrue(r.getJSONObject("L_CQI").has("7"));
        assertTrue(r.getJSONObject("L_SNR").has("12"));
        assertTrue(r.getJSONObject("TYPE").has("LTE"));
        assertTrue(r.getJSONObject("STATE").has("SESSION"));
        assertTrue(r.getJSONObject("SPEED").has("40"));
        assertTrue(r.getJSONObject("QPOS_GPS").has("10"));
        assertTrue(r.getJSONObject("SMART_MODE").has("HIGH_ACCURACY"));
        assertTrue(r.getJSONObject("SMART_STATE").has("GPS"));
        assertEquals("1", r.getJSONObject("FB").getString("CALL_DROPPED"));
        assertEquals("1", r.getJSONObject("FB_PING").getString("35"));
        assertEquals(48.1, h.tracker().activeReport.smplLat, 1e-9);

        // Losing service and regaining it adds one LOSS to the current cell's record.
        h.serviceState(1);
        h.serviceState(0);
        assertEquals("1", record(h, "26201.4660.354185/30/80").getString("LOSS"));
    }

    @Test
    public void theCellKeyPrefersTheTrackingThenTheLocationArea() {
        Params.Plmn plmn = new Params.Plmn();
        plmn.setFromCode("310260");
        RadioState s = new RadioState();
        s.generation = 3;
        s.tac = 7;
        s.lac = 8;
        s.cellId = 9;
        assertEquals("310260.7.9", TrafficUtils.buildKey(plmn, s));
        s.generation = 2;
        assertEquals("310260.8.9", TrafficUtils.buildKey(plmn, s));
        s.lac = Integer.MAX_VALUE;
        assertEquals("310260.9", TrafficUtils.buildKey(plmn, s));
        s.cellId = Integer.MAX_VALUE;
        assertEquals("", TrafficUtils.buildKey(plmn, s));
    }

    @Test
    public void theCellIdIsSplitByTheRat() {
        Host h = tracking(Mode.PASSIVE);
        RadioState s = h.tracker().signal.state;
        assertEquals(0x56789, s.cellId);
        assertEquals(0x1234, s.tac);
        assertEquals(Integer.MAX_VALUE, s.lac);

        shadowOf(h.telephony()).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        h.serviceState(0);
        // On UMTS the 28-bit value 0x012A3456 splits into the RNC ID 0x12A above the low 16 bits
        // and the cell ID 0x3456 below them, and the PSC of 300 is kept.
        h.cell(0x22, 0x012A3456, 300);
        assertEquals(0x3456, s.cellId);
        assertEquals(0x12A, s.rncId);
        assertEquals(0x22, s.lac);
        assertEquals(300, s.psc);

        shadowOf(h.telephony()).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        h.serviceState(0);
        // On EDGE the same raw value keeps only the low 16 bits, with no RNC, and a PSC of -1
        // becomes unset.
        h.cell(0x22, 0x012A3456, -1);
        assertEquals(0x3456, s.cellId);
        assertEquals(Integer.MAX_VALUE, s.rncId);
        assertEquals(Integer.MAX_VALUE, s.psc);
    }

    @Test
    public void signalValuesOutsideTheirRangesAreLeftOut() {
        Host h = tracking(Mode.PASSIVE);
        RadioState state = h.tracker().signal.state;
        Strength s = new Strength();
        // Each value lies just outside its range: RSRP -141 below -140, RSRQ -2 above -3, CQI 16
        // above 15. The second update shows -140, -20 and 0 are kept, and an RSSNR of -35 becomes
        // -3.
        s.mLteRsrp = -141;
        s.mLteRsrq = -2;
        s.mLteCqi = 16;
        h.phone().onSignalStrengthsChanged(s);
        assertEquals(Integer.MAX_VALUE, state.lteRsrp);
        assertEquals(Integer.MAX_VALUE, state.lteRsrq);
        assertEquals(Integer.MAX_VALUE, state.lteCqi);
        s.mLteRsrp = -140;
        s.mLteRsrq = -20;
        s.mLteCqi = 0;
        s.mLteRssnr = -35;
        h.phone().onSignalStrengthsChanged(s);
        assertEquals(-140, state.lteRsrp);
        assertEquals(-20, state.lteRsrq);
        assertEquals(0, state.lteCqi);
        assertEquals(-3, state.lteRssnr);

        shadowOf(h.telephony()).setNetworkType(TelephonyManager.NETWORK_TYPE_GPRS);
        h.serviceState(0);
        // An ASU of 32 and a BER of 8 are rejected; ASU 10 gives -113 + 2 * 10 = -93 dBm, and a
        // BER of 7 is kept.
        s.asu = 32;
        s.ber = 8;
        h.phone().onSignalStrengthsChanged(s);
        assertEquals(Integer.MAX_VALUE, state.gsmDbm);
        assertEquals(Integer.MAX_VALUE, state.gsmBer);
        s.asu = 10;
        s.ber = 7;
        h.phone().onSignalStrengthsChanged(s);
        assertEquals(-93, state.gsmDbm);
        assertEquals(7, state.gsmBer);
    }

    private static CellInfo lte(boolean registered, int ci, int earfcn, int rsrp) {
        // Builds an LTE cell of 262 01 with the tracking cell's TAC; only the registered flag, CI,
        // EARFCN and RSRP vary.
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("262").setMnc("01").setTac(0x1234)
                        .setCi(ci).setEarfcn(earfcn).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build()).build();
    }

    @Test
    public void theNeighbourLevelCountsCellsOnTheChannelWithinFiveDb() throws Exception {
        Host h = tracking(Mode.PASSIVE);
        List<CellInfo> cells = new ArrayList<>();
        // The serving cell is at -90 dBm on EARFCN 6300. Within 5 dB on the same channel are -95,
        // -85 and -91, giving three neighbours; -96 is 6 dB off and the 1300 cell is on another
        // channel.
        cells.add(lte(true, 0x56789, 6300, -90));
        cells.add(lte(false, 1, 6300, -95));
        cells.add(lte(false, 2, 6300, -85));
        cells.add(lte(false, 3, 6300, -91));
        cells.add(lte(false, 4, 6300, -96));
        cells.add(lte(false, 5, 1300, -80));
        shadowOf(h.telephony()).setAllCellInfo(cells);
        Host.advance(10000);
        RadioState state = h.tracker().signal.state;
        assertEquals(6300, state.arfcn);
        assertEquals("three neighbours are level 1", 1, state.neighborLevel);
        JSONObject r = record(h, "26201.4660.354185/-1/-1");
        assertEquals("6300", r.getString("ARFCN"));
        assertTrue(r.getJSONObject("B_DOM").has("1"));

        cells.add(lte(false, 6, 6300, -92));
        cells.add(lte(false, 7, 6300, -93));
        cells.add(lte(false, 8, 6300, -94));
        cells.add(lte(false, 9, 6300, -95));
        // Four more cells between -92 and -95 bring the count to seven, which is level 5.
        Host.advance(10000);
        assertEquals("seven or more are level 5", 5, state.neighborLevel);
    }

    @Test
    public void eachSpeedRangeHasItsRecordAndBadFixesAreNotAccepted() throws Exception {
        Host h = tracking(Mode.HIGH_ACCURACY);
        // 10 m/s is 36 km/h and 9 m/s is 32.4 km/h, both in 30-80, while 1 m/s is 3.6 km/h and
        // falls into 0-5.
        h.fix(LocationManager.GPS_PROVIDER, 48.1, 11.5, 5, 10);
        assertEquals(30, h.tracker().metrics.speedMin);
        Host.advance(2000);
        h.fix(LocationManager.GPS_PROVIDER, 48.1005, 11.5, 5, 9);
        assertEquals("36 and 32 km/h share the range 30-80", 30, h.tracker().metrics.speedMin);
        Host.advance(2000);
        h.fix(LocationManager.GPS_PROVIDER, 48.101, 11.5, 5, 1);
        assertEquals(0, h.tracker().metrics.speedMin);
        assertEquals(5, h.tracker().metrics.speedMax);
        assertTrue(h.tracker().activeReport.cells.keySet().containsAll(java.util.Arrays.asList(
                "26201.4660.354185/30/80", "26201.4660.354185/0/5")));


        // A separate PASSIVE host checks the accuracy filter: a 150 m network fix leaves metrics
        // unset, and a 50 m fix two seconds later is accepted.
        Host passive = tracking(Mode.PASSIVE);
        passive.fix(LocationManager.NETWORK_PROVIDER, 48.1, 11.5, 150, 0);
        assertFalse("a fix less accurate than 100 m is dropped", passive.codes().contains(303));
        assertNull(passive.tracker().metrics);
        Host.advance(2000);
        passive.fix(LocationManager.NETWORK_PROVIDER, 48.2, 11.5, 50, 0);
        assertTrue(passive.codes().contains(303));
    }
}
