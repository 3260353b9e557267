/*
 * Exercises the report pipeline of a Host end to end: a profile fetched from a local
 * MeasurementServer, reports closed by time or distance, the record store and its batched uploads,
 * restoring state after a restart, and stopping on battery. serve writes an optional profile.json
 * into a fresh temp directory and starts a server that appends each received batch to
 * uploads.jsonl. uploads reads that file back, and tearDown stops the last server started.
 * Simulated time moves only through Host.advance, and Host.await is used where the outcome arrives
 * asynchronously.
 */
package com.obletia.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.obletia.Host;
import com.obletia.server.MeasurementServer;
import com.obletia.smartposition.SmartPosition.State;
import com.obletia.telemetry.MeasurementReport;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    private Path dir;
    private MeasurementServer server;

    /**
     * Overwrites the dir and server fields that uploads and tearDown read, so only the most recent
     * server is stopped and read. A null profile leaves profile.json absent, and callers passing 0
     * read the bound port back through port().
     */
    private MeasurementServer serve(int port, String profile) throws Exception {
        dir = Files.createTempDirectory("server");
        if (profile != null) Files.writeString(dir.resolve("profile.json"), profile);
        server = new MeasurementServer(port, dir.resolve("profile.json"), dir.resolve("uploads.jsonl"));
        return server;
    }

    private List<String> uploads() throws Exception {
        Path file = dir.resolve("uploads.jsonl");
        // Each line of uploads.jsonl is parsed by the tests as one JSON array, one per upload;
        // before the first upload the file may not exist, which yields an empty list instead of an
        // I/O error.
        return Files.exists(file) ? Files.readAllLines(file) : List.of();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * The server list is a comma-separated string of addresses, and an empty string gives no
     * server at all; every started host is in service on PLMN 26201 with LTE.
     */
    private static Host started(String urls) {
        Host h = new Host().servers(urls).create();
        h.register();
        h.send(1);
        h.inService("26201", TelephonyManager.NETWORK_TYPE_LTE);
        return h;
    }

    private static RecordDatabase store(Host h) {
        // The record database holds closed reports that are not yet uploaded, so count() falls as
        // uploads succeed.
        return h.tracer().tracerService.recordStore;
    }

    @Test
    public void theProfileTurnsTrackingOnAndClosedReportsReachTheServer() throws Exception {
        // The profile's version, flush period and disabled key are each checked below: the version
        // string, the service timeout equal to flush_period, and the absent MODEL key in the
        // upload.
        serve(0, "{\"version\":\"3\",\"flush_period\":120000,\"disabled_keys\":[\"MODEL\"]}");
        // the first address is down: the next one takes over
        Host h = started("http://127.0.0.1:1,http://127.0.0.1:" + server.port());
        Host.advance(60000);
        // Tracking is expected on only after the profile has arrived from the second, reachable
        // address, hence the wait instead of an immediate assert.
        Host.await(() -> h.tracker().tracking);
        assertEquals("3", h.tracer().profileManager.version);
        assertEquals(120000, h.tracer().tracerService.getTimeout());
        h.cell(0x1234, 0x56789, 77);
        h.fix(LocationManager.NETWORK_PROVIDER, 48.1, 11.5, 30, 0);

        Host.advance(600000);
        assertEquals("the period's end stores the report", 1, store(h).count());
        // the next upload comes after the profile's flush period
        Host.advance(120000);
        Host.await(() -> store(h).count() == 0);
        assertEquals(1, uploads().size());
        JSONArray sent = new JSONArray(uploads().get(0));
        assertEquals(1, sent.length());
        // The report's own VERSION field is 10, independent of the profile version "3".
        assertEquals(10, sent.getJSONObject(0).getInt("VERSION"));
        assertEquals(48.1, sent.getJSONObject(0).getDouble("SMPL_LAT"), 1e-9);
        assertFalse("disabled keys are left out", sent.getJSONObject(0).has("MODEL"));
        assertTrue(sent.getJSONObject(0).has("OS"));
    }

    @Test
    public void leavingTheAreaClosesTheReport() {
        Host h = started("");
        h.tracer().profileManager.onProfileUpdated();
        h.cell(0x1234, 0x56789, 77);
        h.fix(LocationManager.NETWORK_PROVIDER, 48.1, 11.5, 30, 0);
        Host.advance(5000);
        // 0.005 degrees of latitude is about 556 m (one degree is about 111 km), which stays
        // inside the area; the next fix at 48.11 is about 1.1 km from the first and closes the
        // report.
        h.fix(LocationManager.NETWORK_PROVIDER, 48.105, 11.5, 30, 0);
        assertEquals("550 m is inside the area", 0, store(h).count());
        Host.advance(5000);
        h.fix(LocationManager.NETWORK_PROVIDER, 48.11, 11.5, 30, 0);
        assertEquals(1, store(h).count());
        // The new active report starts at the fix that closed the previous one.
        assertEquals(48.11, h.tracker().activeReport.smplLat, 1e-9);
    }

    @Test
    public void withTheServerDownRecordsStayAndGoLaterInBatches() throws Exception {
        // The probe is started only to obtain a free port and is then stopped, so the host's
        // single address refuses connections until serve(port, null) reopens the same port.
        MeasurementServer probe = serve(0, null);
        int port = probe.port();
        probe.stop();
        Host h = started("http://127.0.0.1:" + port);
        // fetchLimit caps each upload batch at two records and storeLimit caps the store at three,
        // so four reports overflow it by one.
        h.tracer().tracerService.fetchLimit = 2;
        h.tracer().tracerService.storeLimit = 3;
        for (int i = 0; i < 4; i++) {
            MeasurementReport report = new MeasurementReport(h.tracer().profileManager);
            // Each report gets a distinct smplStart of 0, 1000, 2000 and 3000, so the survivor
            // order can be told apart below.
            report.smplStart = i * 1000L;
            h.tracker().onMeasurement(report);
        }
        assertEquals("the store keeps storeLimit records", 3, store(h).count());
        // The regex pulls the SMPL_START digits out of the first stored record; reading "1" means
        // the report built with smplStart 0 is the one that was dropped.
        assertEquals("the oldest went first", "1",
                store(h).queryRecords(1).get(0).json.replaceAll(".*\"SMPL_START\":(\\d+).*", "$1"));

        Host.advance(60000);
        // uploader returning to null marks the end of the failed attempt, after which the store
        // must still hold all three records.
        Host.await(() -> h.tracer().tracerService.uploader == null);
        assertEquals("a failed upload keeps the records", 3, store(h).count());

        serve(port, null);
        Host.advance(600000);
        // With fetchLimit 2, the first successful batch takes two of the three records and leaves
        // one.
        Host.await(() -> store(h).count() == 1);
        assertEquals(2, new JSONArray(uploads().get(0)).length());
        Host.advance(600000);
        assertEquals("the period's end stores the report", 1, store(h).count());
        // the next upload comes after the profile's flush period
        Host.advance(120000);
        Host.await(() -> store(h).count() == 0);
        // Two upload lines in total: the first batch of two records and a second one that empties
        // the store.
        assertEquals(2, uploads().size());
    }

    @Test
    public void aRestartWithinTwelveHoursRestoresTheActiveReportAndTheProfile() {
        Host h = started("");
        // The profile string and version are set directly and take effect through
        // onProfileUpdated, so no server is needed.
        h.tracer().profileManager.profile = "{\"min_interval\":5000,\"disabled_keys\":[\"OS\"]}";
        h.tracer().profileManager.version = "9";
        h.tracer().profileManager.onProfileUpdated();
        h.cell(0x1234, 0x56789, 77);
        h.send(2);
        assertNull(h.tracker().activeReport);

        // Five minutes after the stop, the restored profile must still carry version 9, the 5000
        // ms minimum interval and the disabled OS key.
        Host.advance(5 * 60 * 1000L);
        h.send(1);
        assertEquals("9", h.tracer().profileManager.version);
        assertEquals(5000, h.tracer().profileManager.minInterval);
        assertTrue(h.tracer().profileManager.disabledKeys.contains("OS"));
        MeasurementReport report = h.tracker().activeReport;
        // 4660 and 354185 are the TAC 0x1234 and cell ID 0x56789 in decimal; with no fix given,
        // the speed suffix is -1/-1.
        assertTrue(report.cells.containsKey("26201.4660.354185/-1/-1"));
        // The operator's mcc is read through reflection because the test has no accessor for it.
        assertEquals("262", ReflectionHelpers.getField(report.operator, "mcc"));
        h.send(2);

        // After 11 hours the report is still restored, but it is past its period, so it is closed
        // and stored at once.
        Host.advance(11 * 60 * 60 * 1000L);
        h.send(1);
        assertEquals("restored after its period, the report is closed and stored", 1, store(h).count());
        assertNull(h.tracker().activeReport);
        h.send(2);

        // Thirteen more hours exceed the twelve-hour window, so nothing is restored and the store
        // keeps its single record.
        Host.advance(13 * 60 * 60 * 1000L);
        h.tracer().profileManager.onProfileUpdated();
        h.send(1);
        assertEquals(1, store(h).count());
    }

    private static void battery(Host h, int status, int level) {
        // A sticky broadcast stays available to receivers that register later; a scale of 100
        // makes the level a percentage.
        h.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private static State state(Host h) {
        // Decodes the state int carried by the latest message Host recorded under what 102.
        return State.fromInt(h.last(102).getData().getInt("state"));
    }

    @Test
    public void onBatteryActivityStopsOnceTheActiveTimePassesTheMinimumInterval() {
        Host h = started("");
        battery(h, BatteryManager.BATTERY_STATUS_DISCHARGING, 50);
        // With min_interval 120000 the smart position stays active after one minute and turns OFF
        // after two, which also stops the tracer service.
        h.tracer().profileManager.applyProfile("{\"min_interval\":120000}");
        Host.advance(60000);
        assertNotEquals(State.OFF, state(h));
        assertTrue(h.tracer().tracerService.running);

        Host.advance(60000);
        assertEquals(State.OFF, state(h));
        assertFalse(h.tracer().tracerService.running);

        // Charging at 95 percent restarts it, and the active timer being under a minute after a
        // one-minute advance shows that it was reset.
        battery(h, BatteryManager.BATTERY_STATUS_CHARGING, 95);
        Host.advance(60000);
        assertNotEquals(State.OFF, state(h));
        assertTrue(h.tracer().tracerService.running);
        assertTrue("fully charged resets the active time",
                h.tracer().tracerService.running && smartActive(h) < 60000);
    }

    private static long smartActive(Host h) {
        // smartPosition is a private field of the handler, read through reflection.
        com.obletia.smartposition.SmartPositionController c = ReflectionHelpers.getField(h.handler, "smartPosition");
        return c.activeTimer.getTotalMillis();
    }
}
