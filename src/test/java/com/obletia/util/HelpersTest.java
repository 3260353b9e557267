/*
 * Checks the helpers of this package and several telemetry trackers against fixed expected values,
 * under the Robolectric runner. The timer tests get their passing time only from Host.advance, so
 * every duration asserted below is the sum of the advances made since the timer was started. The
 * last test writes six trackers into one JSONObject, reads each back into a fresh tracker, and
 * expects the second write to give the same string.
 */
package com.obletia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obletia.Host;
import com.obletia.server.MeasurementServer;
import com.obletia.telemetry.CodeCounter;
import com.obletia.telemetry.ElapsedTimer;
import com.obletia.telemetry.IntAccumulator;
import com.obletia.telemetry.NullableIntField;
import com.obletia.telemetry.Params;
import com.obletia.telemetry.StringTimeTracker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void queryPairsAreDecodedAndTheLastRepeatWins() throws Exception {
        // The repeated key keeps its last value, so a=1 is replaced by a=3, and %20 is decoded to
        // a space.
        assertEquals(Map.of("a", "3", "b", "x y"), HttpUtil.parseQuery("a=1&b=x%20y&a=3"));
        assertEquals("a pair without '=' is a flag", Map.of("a", "1", "flag", ""), HttpUtil.parseQuery("a=1&flag"));
        // An empty query gives an empty map, not one entry with an empty key.
        assertEquals(Map.of(), HttpUtil.parseQuery(""));
    }

    @Test
    public void aRequestAnsweredWithAnErrorReturnsTheErrorBody() throws Exception {
        // The profile file is never created, so the server answers GET /profile with 404 and the
        // body "no profile"; port 0 lets the system choose a free port.
        Path dir = Files.createTempDirectory("server");
        MeasurementServer server = new MeasurementServer(0, dir.resolve("none.json"), dir.resolve("uploads"));
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/profile").openConnection();
            // The expected result is the body of the 404 answer, so sendRequest is expected to
            // return the error body rather than throw.
            assertEquals("no profile", HttpUtil.sendRequest(c, 1000, 1000, "GET", new HashMap<>(), null));
            // The response code can still be read after sendRequest has returned, on the same
            // connection.
            assertEquals(404, c.getResponseCode());
        } finally {
            server.stop();
        }
        com.sun.net.httpserver.HttpServer empty = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            // A length of -1 tells the JDK server to send no body, so sendRequest has to yield an
            // empty string, not null.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        empty.start();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + empty.getAddress().getPort() + "/profile").openConnection();
            assertEquals("an error without a body", "", HttpUtil.sendRequest(c, 1000, 1000, "GET", new HashMap<>(), null));
        } finally {
            empty.stop(0);
        }
    }

    @Test
    public void ratesAndSizesSwitchUnitAt512() {
        // Units step by 1024 once a value reaches 512: 1500/1024 is 1.46, shown as 1.5K, and
        // 2,500,000/1024² is 2.38, shown as 2.4M.
        assertEquals("511bit/s", TrafficFormat.formatBitRate(511));
        assertEquals("1.5Kbit/s", TrafficFormat.formatBitRate(1500));
        assertEquals("2.4Mbit/s", TrafficFormat.formatBitRate(2_500_000));
        // 123,000/1024 is 120.1K; 512 MiB reaches the 512 threshold in megabytes and becomes
        // 512/1024 = 0.5G.
        assertEquals("120.1Kbytes", TrafficFormat.formatByteSize(123_000));
        assertEquals("0.5Gbytes", TrafficFormat.formatByteSize(512f * 1024 * 1024));
    }

    @Test
    public void theRingBufferOverwritesAndPopsTheOldest() {
        // Capacity comes from the array length, here 3.
        RingBuffer<Integer> ring = new RingBuffer<>(new Integer[3]);
        for (int i = 1; i <= 4; i++) ring.add(i);
        assertEquals(3, ring.size);
        // The fourth add overwrote 1; index 0 is the newest element and index size-1 the oldest,
        // and an index at or past size gives null.
        assertEquals(Integer.valueOf(4), ring.getAt(0));
        assertEquals(Integer.valueOf(2), ring.getAt(2));
        assertNull(ring.getAt(3));
        // Pop takes the oldest element, 2, not the newest.
        assertEquals(Integer.valueOf(2), ring.pop());
        assertEquals(2, ring.size);
        ring.clear();
        assertNull(ring.pop());
    }

    @Test
    public void aCountdownFiresOnceAfterItsDurationUnlessStopped() {
        // A one-element array lets the anonymous subclass change the count from inside onFinish.
        final int[] fired = {0};
        CountdownTimer timer = new CountdownTimer(1000) {
            @Override
            public void onFinish() {
                fired[0]++;
            }
        };
        timer.start();
        Host.advance(500);
        assertEquals(500, timer.getRemaining());
        // Calling start again counts the full 1000 from this point, so the 500 that had already
        // passed don't bring the finish forward.
        timer.start();
        Host.advance(999);
        assertEquals("a restart moves the tick", 0, fired[0]);
        Host.advance(1);
        assertEquals(1, fired[0]);
        // A stopped countdown doesn't fire even after more than its 200 have passed, and it
        // reports 0 remaining.
        timer.startFor(200);
        timer.stop();
        Host.advance(1000);
        assertEquals(1, fired[0]);
        assertEquals(0, timer.getRemaining());
    }

    @Test
    public void trackersReadBackWhatTheyWrite() throws Exception {
        JSONObject json = new JSONObject();
        Params.PlainIntParam tenths = new Params.PlainIntParam((byte) 0);
        tenths.add(25, 1500);
        tenths.writeTo(json, "T");
        StringTimeTracker strings = new StringTimeTracker();
        strings.start(null);
        strings.start("");
        strings.writeTo(json, "S");
        NullableIntField field = new NullableIntField();
        field.setValue(7);
        field.setValue(Integer.MAX_VALUE);
        field.writeTo(json, "F");
        IntAccumulator sum = new IntAccumulator();
        sum.add(2);
        sum.add(3);
        sum.writeTo(json, "A");
        ElapsedTimer elapsed = new ElapsedTimer();
        elapsed.start();
        Host.advance(1001);
        elapsed.stop();
        elapsed.writeTo(json, "E");
        CodeCounter codes = new CodeCounter();
        codes.increment(4);
        codes.increment(4);
        codes.increment(Integer.MAX_VALUE);
        codes.writeTo(json, "C");
        // Expected values: key 25 is written as 2.5 and 1500 as 2; only the null key appears, not
        // ""; MAX_VALUE neither replaces 7 nor gets counted as a code; 1001 of elapsed time is
        // written as 2.
        String written = "{\"T\":{\"2.5\":\"2\"},\"S\":{\"null\":\"1\"},\"F\":\"7\",\"A\":\"5\",\"E\":\"2\",\"C\":{\"4\":\"2\"}}";
        assertEquals(written, json.toString());

        JSONObject again = new JSONObject();
        Params.PlainIntParam tenths2 = new Params.PlainIntParam((byte) 0);
        tenths2.read(json, "T");
        tenths2.writeTo(again, "T");
        StringTimeTracker strings2 = new StringTimeTracker();
        strings2.read(json, "S");
        strings2.writeTo(again, "S");
        NullableIntField field2 = new NullableIntField();
        field2.read(json, "F");
        field2.writeTo(again, "F");
        IntAccumulator sum2 = new IntAccumulator();
        sum2.read(json, "A");
        sum2.writeTo(again, "A");
        ElapsedTimer elapsed2 = new ElapsedTimer();
        elapsed2.read(json, "E");
        elapsed2.writeTo(again, "E");
        CodeCounter codes2 = new CodeCounter();
        codes2.read(json, "C");
        codes2.writeTo(again, "C");
        // Reading each key back and writing it again must reproduce the first output exactly.
        assertEquals(written, again.toString());

        strings2.start(null);
        Host.advance(1001);
        JSONObject resumed = new JSONObject();
        strings2.writeTo(resumed, "S");
        // The restored 2 for the null key plus the new 1001, which adds 1, gives 3.
        assertEquals("restored and new time of the null key add up", "{\"S\":{\"null\":\"3\"}}", resumed.toString());
    }
}
