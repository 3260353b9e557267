/*
 * Checks how calls are classified into events and feedback causes. setUp starts a host tracking in
 * PASSIVE mode on the shared LTE cell and wraps the tracer's CallListener, so every event is
 * appended to events before it is forwarded. The wrapper forwards location updates but drops
 * samples and summaries. Each test moves through off-hook and idle with simulated time and changes
 * in cell, RAT, service state, signal and mobile traffic, then compares the failure events and the
 * feedback cause of the last recorded message.
 */
package com.obletia.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import com.obletia.Host;
import com.obletia.call.CallEvents.Event;
import com.obletia.call.CallListener;
import com.obletia.client.Obletia.FeedbackCause;
import com.obletia.service.ServiceMessage;
import com.obletia.smartposition.SmartLocation;
import com.obletia.smartposition.SmartPosition.Mode;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallEventsTest {

    private Host h;
    /**
     * JUnit creates a new instance for each test, so this list starts empty per test and grows
     * only through the wrapper.
     */
    private final List<Event> events = new ArrayList<>();

    @Before
    public void setUp() {
        h = CellMeasurementTest.tracking(Mode.PASSIVE);
        // The original listener is kept so that the events and locations the wrapper records still
        // reach the tracer's own handling.
        final CallListener service = h.tracer().listener;
        h.tracer().listener = new CallListener() {
            @Override
            public void onEvent(Event event) {
                events.add(event);
                service.onEvent(event);
            }

            @Override
            public void onSample(long a, long b, long c, TrafficMonitor.NetworkType n) {
            }

            @Override
            public void onLocation(SmartLocation location) {
                service.onLocation(location);
            }

            @Override
            public void onSummary(long a, long b, long c, TrafficMonitor.NetworkType n) {
            }
        };
        // The call state starts as IDLE so that the first OFFHOOK in each test is a real
        // transition.
        h.phone().onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        // A baseline of 1000 received bytes lets a later traffic(...) call show growth within a
        // call.
        traffic(1000);
    }

    private static void traffic(int received) {
        // ShadowTrafficStats keeps the mobile received counter in a static field, so the value is
        // set as a running total, not a delta.
        ReflectionHelpers.setStaticField(ShadowTrafficStats.class, "mobileRxBytes", received);
    }

    private void offHook() {
        h.phone().onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
    }

    private void idle() {
        h.phone().onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        Host.idle();
    }

    private void signal() {
        h.phone().onSignalStrengthsChanged(new CellMeasurementTest.Strength());
    }

    /** The network changes generation during the call, then the new cell shows. */
    private void interRat(int networkType, int cid) {
        // The network type is changed before the service state and cell updates so that the new
        // cell is seen under the new RAT.
        shadowOf(h.telephony()).setNetworkType(networkType);
        h.serviceState(0);
        h.cell(0x22, cid, 5);
    }

    private FeedbackCause feedback() {
        ServiceMessage m = new ServiceMessage();
        // A missing message gives a null cause, which lets tests assert that a call produced no
        // feedback.
        m.message = h.last(201);
        return m.message == null ? null : m.getFeedback().getCause();
    }

    private List<Event> failures() {
        List<Event> failures = new ArrayList<>();
        // Events with a code of 100 or more count as failures; events is never cleared by setUp,
        // so the result covers every call since setUp unless a test clears it.
        for (Event e : events) if (e.code >= 100) failures.add(e);
        return failures;
    }

    @Test
    public void finishedCallsGiveTheFeedbackOfTheirFailure() throws Exception {
        offHook();
        Host.advance(2000);
        idle();
        // A two-second call is abnormally short, which maps to the CALL_NO_ACCESS cause, and the
        // counters count its START, END and failure once each.
        assertEquals(FeedbackCause.CALL_NO_ACCESS, feedback());
        JSONObject counted = new JSONObject();
        h.tracker().metrics.callEvents.writeTo(counted, "CALL_EVENTS");
        assertEquals("{\"CALL_EVENTS\":{\"START\":\"1\",\"END\":\"1\",\"FAILURE_ABNORMALLY_SHORT\":\"1\"}}",
                counted.toString());

        // Only the recorded messages are cleared, not events, so failures() below still includes
        // the first call's FAILURE_ABNORMALLY_SHORT.
        h.got.clear();
        offHook();
        Host.advance(20000);
        idle();
        assertEquals("a normal call gives no feedback", null, feedback());

        offHook();
        Host.advance(5000);
        // A new cell ID during the call, followed by loss of service, makes the call end as a drop
        // after a handover.
        h.cell(0x1234, 0x56790, 78);
        h.serviceState(1);
        Host.advance(2000);
        idle();
        assertEquals(Arrays.asList(Event.FAILURE_ABNORMALLY_SHORT, Event.FAILURE_DROP_HO), failures());
        assertEquals(FeedbackCause.CALL_DROPPED, feedback());
    }

    @Test
    public void aShortCallStillCarryingTrafficIsADrop() {
        offHook();
        Host.advance(2000);
        // Received bytes rising from 1000 to 5000 within a five-second call turn what would be a
        // short call into FAILURE_DROP.
        traffic(5000);
        signal();
        Host.advance(3000);
        idle();
        assertEquals(Arrays.asList(Event.FAILURE_DROP), failures());
    }

    @Test
    public void aDropSoonAfterSrvccIsBlamedOnIt() {
        offHook();
        Host.advance(5000);
        // The move from LTE to UMTS mid-call is expected to emit the SRVCC, IRAT and plain
        // handover events in out-then-in order.
        interRat(TelephonyManager.NETWORK_TYPE_UMTS, 0x3456);
        assertEquals(Arrays.asList(Event.START, Event.HO_SRVCC_OUT, Event.HO_IRAT_OUT, Event.HO_OUT,
                Event.HO_SRVCC_IN, Event.HO_IRAT_IN, Event.HO_IN), events);
        Host.advance(1000);
        idle();
        // The call ends one second after the SRVCC, so the drop is attributed to it.
        assertEquals(Arrays.asList(Event.FAILURE_DROP_HO_SRVCC), failures());
    }

    @Test
    public void aLaterDropAfterSrvccNeedsRadioLoss() {
        offHook();
        Host.advance(4000);
        traffic(3000);
        signal();
        // Traffic keeps rising both before and after the SRVCC, and the call lasts five more
        // seconds, which yields the radio variant of the SRVCC drop.
        interRat(TelephonyManager.NETWORK_TYPE_UMTS, 0x3456);
        Host.advance(1000);
        traffic(3500);
        signal();
        Host.advance(4000);
        idle();
        assertEquals(Arrays.asList(Event.FAILURE_DROP_HO_SRVCC_RADIO), failures());
    }

    @Test
    public void lostServiceAfterAnInterRatHandoverIsAnIratDrop() {
        shadowOf(h.telephony()).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        h.serviceState(0);
        offHook();
        Host.advance(5000);
        // UMTS to EDGE changes RAT without leaving LTE, so no SRVCC event is expected, only an
        // IRAT handover.
        interRat(TelephonyManager.NETWORK_TYPE_EDGE, 0x3457);
        assertFalse(events.contains(Event.HO_SRVCC_OUT));
        h.serviceState(1);
        idle();
        assertEquals(Arrays.asList(Event.FAILURE_DROP_HO_IRAT), failures());

        // events is cleared here, so the second call's failures are checked on their own.
        events.clear();
        offHook();
        Host.advance(20000);
        h.serviceState(1);
        idle();
        assertEquals("without a handover it is a plain drop", Arrays.asList(Event.FAILURE_DROP), failures());
    }

    @Test
    public void handoversInABurstAreAHighRateAndIratReturnsPingPong() {
        offHook();
        for (int i = 0; i < 3; i++) {
            Host.advance(5000);
            // Three cell changes five seconds apart are expected to raise exactly one
            // HO_HIGH_RATE.
            h.cell(0x1234, 0x56790 + i, 80 + i);
        }
        assertEquals(1, events.stream().filter(e -> e == Event.HO_HIGH_RATE).count());

        int[] types = {TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EDGE};
        for (int i = 0; i < 4; i++) {
            // The types alternate UMTS, EDGE, UMTS, EDGE, so the RAT keeps switching back and
            // forth, which gives one HO_IRAT_PINGPONG.
            interRat(types[i % 2], 0x3456 + i);
        }
        assertEquals(1, events.stream().filter(e -> e == Event.HO_IRAT_PINGPONG).count());
    }

    @Test
    public void poorQualityDuringACallIsBadQuality() {
        offHook();
        CellMeasurementTest.Strength s = new CellMeasurementTest.Strength();
        // An RSRQ of -16, reported twice during a 20-second call, yields BAD_QUAL and the
        // CALL_BAD_QUALITY cause.
        s.mLteRsrq = -16;
        h.phone().onSignalStrengthsChanged(s);
        h.phone().onSignalStrengthsChanged(s);
        Host.advance(20000);
        idle();
        assertEquals(1, events.stream().filter(e -> e == Event.BAD_QUAL).count());
        assertEquals(FeedbackCause.CALL_BAD_QUALITY, feedback());
    }
}
