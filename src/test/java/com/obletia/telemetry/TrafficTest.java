/*
 * Tests throughput measurement. Mobile and wifi byte counters, driven through ShadowTrafficStats,
 * are expected to produce listener messages and record fields. The tests also check how
 * TrafficMonitor averages samples, estimates capacity and shrinks its window on idle readings, and
 * how ThroughputParam chooses buckets by network generation and minimum. ticks moves the counters
 * and the simulated clock in 300 ms steps, and both the live-host test and the Samples monitor
 * read from it.
 */
package com.obletia.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.obletia.Host;
import com.obletia.smartposition.SmartPosition.Mode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrafficTest {

    /**
     * Running totals of received and sent bytes; each tick writes the new total into the shadow
     * counters, so the code under test sees growth by exactly the given bytes.
     */
    private static int rx;
    private static int tx;

    /** The counters grow by the given bytes (received, sent) before each 300 ms sample. */
    private static void ticks(String counter, int... received) {
        for (int bytes : received) {
            rx += bytes;
            // The sent bytes grow by a tenth of the received ones, so upload figures exist without
            // being asserted.
            tx += bytes / 10;
            ReflectionHelpers.setStaticField(ShadowTrafficStats.class, counter + "RxBytes", rx);
            ReflectionHelpers.setStaticField(ShadowTrafficStats.class, counter + "TxBytes", tx);
            Host.advance(300);
        }
    }

    private static long[] figures(Message m) {
        // Reads the user, channel and peak rates, in that order, from a message's data bundle.
        return new long[] {m.getData().getLong("user"), m.getData().getLong("channel"), m.getData().getLong("peak")};
    }

    @Test
    public void mobileAndWifiTrafficReachTheListenersAndTheRecord() throws Exception {
        Host h = CellMeasurementTest.tracking(Mode.PASSIVE);
        h.phone().onDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT);
        // 3000 bytes in 300 ms are 80000 bit/s
        ticks("mobile", 3000, 3000, 3000, 3000);
        // 3000 bytes in 300 ms: 3000 * 8 / 0.3 = 80000 bit/s, for both the user and the channel
        // rate.
        assertEquals(80000, figures(h.last(304))[0]);
        assertEquals(80000, figures(h.last(304))[1]);
        h.phone().onDataActivity(TelephonyManager.DATA_ACTIVITY_NONE);
        Host.idle();
        assertEquals(80000, figures(h.last(305))[2]);
        JSONObject r = CellMeasurementTest.record(h, "26201.4660.354185/-1/-1");
        assertTrue(r.getJSONObject("DATA_DLR_USR").has("100"));
        assertEquals("6000", r.getString("DATA_DLV"));

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        // 5180 MHz is wifi channel (5180 - 5000) / 5 = 36, which the record is expected to show as
        // CHANNEL.
        shadowOf(info).setFrequency(5180);
        shadowOf(info).setRssi(-60);
        shadowOf(info).setLinkSpeed(400);
        ScanResult scan = new ScanResult();
        scan.BSSID = "00:11:22:33:44:55";
        scan.channelWidth = ScanResult.CHANNEL_WIDTH_80MHZ;
        WifiManager wifi = (WifiManager) h.app.getSystemService(WifiManager.class);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(Collections.singletonList(scan));
        shadowOf(wifi).setIs5GHzBandSupported(true);
        shadowOf(h.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity and wifi state broadcasts let the code pick up the wifi network
        // configured above.
        h.app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        h.app.sendBroadcast(new Intent("android.net.wifi.WIFI_STATE_CHANGED")
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        Host.idle();
        // the wifi watch sees the total counters move once a second
        for (int i = 0; i < 8; i++) {
            // 6000 bytes per 300 ms is 20000 bytes/s, which is 160000 bit/s.
            ticks("total", 6000);
        }
        assertEquals(160000, figures(h.last(306))[0]);
        Host.advance(3000);
        assertEquals(160000, figures(h.last(307))[0]);

        r = CellMeasurementTest.record(h, "26201.4660.354185/-1/-1");
        JSONObject wifiInfo = r.getJSONObject("WIFI_INFO");
        // The SSID key includes the quotes that WifiInfo puts around a readable name.
        assertTrue(wifiInfo.getJSONObject("SSID").has("\"home\""));
        assertTrue(wifiInfo.getJSONObject("FREQ").has("5180"));
        assertTrue(wifiInfo.getJSONObject("CHANNEL").has("36"));
        assertTrue(wifiInfo.getJSONObject("BW").has("80MHz"));
        assertTrue(wifiInfo.getJSONObject("STATE").has("ENABLED"));
        assertTrue(r.has("WIFI"));
        assertTrue(r.has("WIFI_DATA_DLR_USR"));
        assertTrue(h.tracker().activeReport.wifi5ghz.value);
    }

    private static final class Samples extends TrafficMonitor {
        /**
         * Each entry holds the average, capacity, peak, bytes and time of one download sample
         * report.
         */
        final List<long[]> down = new ArrayList<>();

        Samples() {
            // Sets the network type and the started flag, then starts both tasks directly, so the
            // monitor samples the mobile counters without a host.
            networkType = NetworkType.MOBILE;
            started = true;
            sampleTask.start();
            reportTask.start();
        }

        @Override
        protected void onDownloadSample(long average, long capacity, long peak, long bytes, long time, NetworkType type) {
            down.add(new long[] {average, capacity, peak, bytes, time});
        }

        @Override
        protected void onUploadSample(long average, long capacity, long peak, long bytes, long time, NetworkType type) {
        }
    }

    @Test
    public void aLowAveragePullsTheCapacityTowardsThePeakAndIdleTicksShrinkTheWindow() {
        Samples monitor = new Samples();
        // Five rises of 3000 bytes and one of 90000 bytes give 80000 bit/s four times and 90000 *
        // 8 / 0.3 = 2400000 once, counted from the first reading.
        ticks("mobile", 3000, 3000, 3000, 3000, 3000, 90000);
        Host.advance(200);
        // four samples of 80000 bit/s and one of 2400000 since the first reading
        long average = (4 * 80000 + 2400000) / 5;
        // The average is 544000. Because it lies far below the 2400000 peak, the capacity is taken
        // as the midpoint (544000 + 2400000) / 2 = 1472000.
        assertEquals(List.of(average, (average + 2400000) / 2, 2400000L, 96000L, 900L),
                List.of(monitor.down.get(1)[0], monitor.down.get(1)[1], monitor.down.get(1)[2],
                        monitor.down.get(1)[3], monitor.down.get(1)[4]));

        ticks("mobile", 0, 0, 0);
        Host.advance(100);
        // three idle readings drop the three oldest samples
        assertEquals((80000 + 2400000) / 2, monitor.down.get(2)[0]);
        assertEquals((80000 + 2400000) / 2, monitor.down.get(2)[1]);
        monitor.stop();
        assertFalse(monitor.started);
    }

    private static String key(Params.ThroughputParam param, int bitsPerSecond) throws Exception {
        // Feeds one rate in bit/s, writes it under the key K and stops the parameter; it returns
        // the single bucket key, or null when nothing was written.
        JSONObject json = new JSONObject();
        param.start(bitsPerSecond);
        param.writeTo(json, "K");
        param.stop();
        return json.has("K") ? json.getJSONObject("K").keys().next() : null;
    }

    @Test
    public void throughputBucketsFollowTheGenerationAndItsMinimum() throws Exception {
        assertEquals("disabled until a generation is set", null, key(new Params.ThroughputParam(), 50 * 1024));
        // Each case is a generation, a rate in kbit/s (multiplied by 1024) and the expected
        // bucket. 150 kbit/s lands in 160 on generation 1 but in 200 on generation 2, and 6200
        // lands in 7000 on both generation 2 and 3.
        Object[][] cases = {{1, 50, "60"}, {1, 150, "160"}, {2, 150, "200"}, {2, 1500, "2000"}, {2, 6200, "7000"},
            {3, 6200, "7000"}, {3, 25000, "30000"}};
        for (Object[] k : cases) {
            Params.ThroughputParam param = new Params.ThroughputParam();
            param.forNetGen = (Integer) k[0];
            // A minimum of 4 lies below every rate in the cases, so each case writes a bucket.
            param.forMinValue = 4;
            assertEquals(java.util.Arrays.toString(k), k[2], key(param, (Integer) k[1] * 1024));
        }
        CellRecord record = new CellRecord();
        // The wifi channel rate uses the same buckets as generation 3, where 25000 kbit/s maps to
        // 30000.
        assertEquals("wifi uses the LTE scale", "30000", key(record.wifiDataDlrCnl, 25000 * 1024));
        // 255 kbit/s is below the wifi parameter's minimum, and an upload rate of 3 bit/s writes
        // nothing either.
        assertEquals("below the minimum nothing counts", null, key(new CellRecord().wifiDataDlrCnl, 255 * 1024));
        assertEquals(null, key(record.wifiDataUlrUsr, 3));
    }
}
