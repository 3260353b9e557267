/*
 * Tests the smart positioning layer in three ways. Through a Host-driven ServiceHandler, its 102,
 * 103 and 104 replies give the state, the averaged location and the raw fix; a
 * SmartPositionController is also driven directly, and the listener and averager classes are
 * tested on their own. The cases cover the state each mode and set of enabled providers leads to,
 * raw and averaged fixes, holding a still device in BALANCED, restoring state after a restart,
 * inverse-accuracy averaging, retrying refused location requests, and the review and stay limits.
 * Time passes only through Host.advance, which moves the looper clock.
 */
package com.obletia.smartposition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import com.obletia.Host;
import com.obletia.service.ServiceMessage;
import com.obletia.smartposition.SmartPosition.Mode;
import com.obletia.smartposition.SmartPosition.SourceType;
import com.obletia.smartposition.SmartPosition.State;
import com.obletia.smartposition.tracking.LocationAverager;
import com.obletia.smartposition.tracking.NetworkListener;
import com.obletia.smartposition.tracking.PassiveListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PositioningTest {

    private static State state(Host h) {
        // State from the newest 102 message; it throws if no such message has come.
        return State.fromInt(h.last(102).getData().getInt("state"));
    }

    private static SmartLocation location(Host h) {
        ServiceMessage m = new ServiceMessage();
        m.message = h.last(103);
        return m.getSmartLocation();
    }

    private static SmartPositionController controller(Host h) {
        return ReflectionHelpers.getField(h.handler, "smartPosition");
    }

    /**
     * The network provider is set before the handler is built, and the mode is sent before start,
     * so the first start already uses that mode.
     */
    private static Host started(Mode mode, boolean network) {
        Host h = new Host();
        shadowOf(h.locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
        h.create();
        h.register();
        h.send(ServiceMessage.modeMessage(mode));
        h.send(1);
        return h;
    }

    @Test
    public void fixesComeBackRawAndAveragedWithTheStateOfTheirMode() {
        Host h = started(Mode.PASSIVE, false);
        assertEquals(State.PASSIVE, state(h));
        // In PASSIVE mode a network fix comes back both raw (104) and as a smart location (103)
        // whose source is NETWORK.
        h.fix(LocationManager.NETWORK_PROVIDER, 48.1, 11.5, 20, 0);
        assertEquals(LocationManager.NETWORK_PROVIDER, ((Location) h.last(104).getData().getParcelable("location")).getProvider());
        assertEquals(SourceType.NETWORK, location(h).getSource());
        assertEquals(48.1, location(h).getLatitude(), 1e-9);

        h.send(ServiceMessage.modeMessage(Mode.HIGH_ACCURACY));
        assertEquals(State.GPS_SEARCH_ACTIVE, state(h));
        // The clock moves 2 s before the GPS fix, since providers take a new fix only after some
        // time has passed.
        Host.advance(2000);
        h.fix(LocationManager.GPS_PROVIDER, 48.2, 11.6, 5, 10);
        assertEquals(State.GPS, state(h));
        assertEquals(SourceType.GPS, location(h).getSource());
        // A speed of 10 m/s is reported as 10 * 3.6 = 36 km/h.
        assertEquals(36, location(h).getSpeedKMPH(), 1e-6);

        shadowOf(h.locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(h.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Toggling providers alone, with no new fix, moves the state from GPS to NETWORK once the
        // looper runs.
        Host.idle();
        assertEquals(State.NETWORK, state(h));

        h.send(2);
        // Twelve minutes pass after the stop, so the next Host's start does not restore this run's
        // state.
        Host.advance(12 * 60 * 1000);
        Host low = started(Mode.LOW_POWER, true);
        // LOW_POWER with the network provider on goes straight to NETWORK.
        assertEquals(State.NETWORK, state(low));
        low.fix(LocationManager.NETWORK_PROVIDER, 48.3, 11.7, 30, 0);
        assertEquals(48.3, location(low).getLatitude(), 1e-9);
    }

    @Test
    public void balancedHoldsAStillDeviceWithoutGpsUntilTheNetworkFixMoves() {
        Host h = started(Mode.BALANCED, true);
        assertEquals(State.GPS_SEARCH_ACTIVE, state(h));
        h.fix(LocationManager.NETWORK_PROVIDER, 48.1, 11.5, 40, 0);
        for (int i = 0; i < 12; i++) {
            Host.advance(10000);
            // Every 10 s a GPS fix moves by 5e-5 degrees of latitude, about 5.6 m, and a network
            // fix by 1e-3 degrees of longitude. The test expects these small moves to settle the
            // state in GPS_FIXED with speed 0.
            h.fix(LocationManager.GPS_PROVIDER, 48.1 + (i % 2) * 5e-5, 11.5, 5, 0);
            h.fix(LocationManager.NETWORK_PROVIDER, 48.1, 11.5 + (i % 2) * 1e-3, 40, 0);
        }
        assertEquals(State.GPS_FIXED, state(h));
        assertEquals(0, location(h).getSpeed(), 0);

        for (int i = 0; i < 3; i++) {
            Host.advance(10000);
            // Network fixes that jump 0.01 degrees north and move a further 1e-3 each time make
            // the fix move, which the test expects to send the state back to GPS_SEARCH_ACTIVE.
            h.fix(LocationManager.NETWORK_PROVIDER, 48.11 + i * 1e-3, 11.5, 40, 0);
        }
        assertEquals(State.GPS_SEARCH_ACTIVE, state(h));
    }

    private static Host restarted() {
        // No mode is sent, so the start uses the mode an earlier Host stored in the same
        // preferences.
        Host h = new Host().create();
        h.register();
        h.send(1);
        return h;
    }

    @Test
    public void aRestartWithinElevenMinutesRestoresStateAndLocation() {
        Host h = started(Mode.HIGH_ACCURACY, false);
        h.fix(LocationManager.GPS_PROVIDER, 48.1, 11.5, 5, 0);
        assertEquals(State.GPS, state(h));
        h.send(2);

        // Each gap counts from the previous stop. After 5 s and after 10 min the stored GPS state
        // and location come back on start; after 12 min they do not, and the state goes back to
        // searching.
        Host.advance(5000);
        Host soon = restarted();
        assertEquals(State.GPS, state(soon));
        assertEquals(48.1, location(soon).getLatitude(), 1e-9);
        soon.send(2);

        Host.advance(10 * 60 * 1000);
        Host later = restarted();
        assertEquals(State.GPS, state(later));
        later.send(2);

        Host.advance(12 * 60 * 1000);
        Host late = restarted();
        assertEquals(State.GPS_SEARCH_ACTIVE, state(late));
    }

    private static Location raw(String provider, double lat, float accuracy) {
        // Every fix is at longitude 11.5 with no time set; only latitude and accuracy vary.
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(11.5);
        l.setAccuracy(accuracy);
        return l;
    }

    @Test
    public void averagingWeighsByInverseAccuracyAndDropsOutliers() throws Exception {
        LocationAverager averager = new LocationAverager(SourceType.GPS);
        // A 20 s stay limit, so the later 21 s advance ages out every sample taken before it.
        averager.stayLimit = 20000;
        averager.setActive(true);
        averager.addSample(raw(LocationManager.GPS_PROVIDER, 48.0, 5));
        averager.addSample(raw(LocationManager.GPS_PROVIDER, 48.0001, 20));
        // weights 1/5 and 1/20
        assertEquals((0.2 * 48.0 + 0.05 * 48.0001) / 0.25, averager.average.getLatitude(), 1e-9);
        // Accuracy is averaged with the same weights: (0.2 * 5 + 0.05 * 20) / 0.25 = 2 / 0.25 = 8.
        assertEquals((0.2 * 5 + 0.05 * 20) / 0.25, averager.average.getAccuracy(), 1e-9);

        averager.addSample(raw(LocationManager.GPS_PROVIDER, 48.01, 5));
        // 48.01 is about 1.1 km from the first two samples, far beyond their accuracies, and the
        // average then equals that fix alone rather than mixing it in.
        assertEquals("a fix far outside the accuracies leaves alone", 48.01, averager.average.getLatitude(), 1e-9);

        Host.advance(21000);
        averager.addSample(raw(LocationManager.GPS_PROVIDER, 48.02, 5));
        // After 21 s against the 20 s limit the older sample has aged out, so the new fix stands
        // alone.
        assertEquals("samples older than the stay limit are dropped", 48.02, averager.average.getLatitude(), 1e-9);

        LocationAverager restored = new LocationAverager(SourceType.GPS);
        restored.stayLimit = 20000;
        restored.fromJSON(averager.toJSON());
        restored.setActive(true);
        restored.addSample(raw(LocationManager.GPS_PROVIDER, 48.02001, 5));
        restored.addSample(raw(LocationManager.GPS_PROVIDER, 48.02002, 5));
        // The average survives a JSON round trip. With equal accuracies of 5, the restored average
        // and the two new fixes weigh the same, which gives a plain mean of three.
        assertEquals("the restored average counts as one sample", (48.02 + 48.02001 + 48.02002) / 3, restored.average.getLatitude(), 1e-9);
    }

    @Test
    public void aRefusedLocationRequestIsMadeAgainOnTheNextStart() {
        // A one-element array lets the anonymous LocationManager read a flag that the test flips
        // later.
        final boolean[] granted = {false};
        final StringBuilder got = new StringBuilder();
        Host h = new Host();
        // Built on the shadowed manager's service; requests throw SecurityException until granted
        // is set, as they would without permission.
        LocationManager manager = new LocationManager(h.app, ReflectionHelpers.getField(h.locationManager(), "mService")) {
            @Override
            public void requestLocationUpdates(String provider, long time, float distance, android.location.LocationListener listener) {
                if (!granted[0]) throw new SecurityException("no location permission");
                super.requestLocationUpdates(provider, time, distance, listener);
            }
        };
        NetworkListener network = new NetworkListener(manager) {
            protected void onEnabledChanged(boolean enabled) {}
            protected void onAvailabilityChanged(boolean available) {}
            protected void onLocation(Location location) { got.append("network "); }
        };
        PassiveListener passive = new PassiveListener(manager) {
            protected void onLocation(Location location) { got.append("passive "); }
        };
        network.startUpdates(Mode.BALANCED);
        passive.startUpdates(Mode.BALANCED);
        granted[0] = true;
        network.startUpdates(Mode.BALANCED);
        // The first starts meet the exception; these second starts must register again for the one
        // network fix to reach both listeners, network first.
        passive.startUpdates(Mode.BALANCED);
        shadowOf(manager).simulateLocation(raw(LocationManager.NETWORK_PROVIDER, 48.0, 30));
        Host.idle();
        assertEquals("network passive ", got.toString());
    }

    @Test
    public void reviewAndStayLimitsExpireAnIdleFix() {
        // A controller built directly, with an empty second argument, and driven by hand without
        // the service.
        SmartPositionController c = new SmartPositionController(new Host().app, "");
        c.networkHistory.setActive(true);
        c.networkHistory.addSample(raw(LocationManager.NETWORK_PROVIDER, 48.0, 30));
        // The network average becomes the current location. Both are then made inactive, so only
        // their limits can expire them.
        c.currentLocation.onLocation(c.networkHistory.average);
        c.networkHistory.setActive(false);
        c.currentLocation.setActive(false);

        Host.advance(29000);
        c.currentLocation.checkReview();
        c.networkHistory.updateIfStable();
        assertTrue(c.currentLocation.isValid());
        assertTrue(c.networkHistory.isValid());
        // At 29 s both are still valid. At 31 s the current location is past its 30 s review
        // limit, while the network history lasts until its 3 min stay limit: a further 3 * 60 *
        // 1000 - 31000 + 1 ms puts the clock 1 ms past 3 min.
        Host.advance(2000);
        c.currentLocation.checkReview();
        assertFalse("the review limit is 30 s", c.currentLocation.isValid());
        Host.advance(3 * 60 * 1000 - 31000 + 1);
        c.networkHistory.updateIfStable();
        assertFalse("the network stay limit is 3 min", c.networkHistory.isValid());
    }

    @Test
    public void theStateFollowsTheModeAndTheEnabledProviders() {
        // Each row holds a mode, whether GPS is enabled, whether network is enabled, and the
        // expected state. For example, HIGH_ACCURACY with only network enabled falls back to
        // NETWORK, LOW_POWER without network waits for a source, and PASSIVE with neither provider
        // still reaches PASSIVE.
        Object[][] cases = {
            {Mode.HIGH_ACCURACY, false, false, State.WAIT_SOURCE},
            {Mode.HIGH_ACCURACY, false, true, State.NETWORK},
            {Mode.BALANCED, true, true, State.GPS_SEARCH_ACTIVE},
            {Mode.BALANCED, false, true, State.NETWORK},
            {Mode.LOW_POWER, true, false, State.WAIT_SOURCE},
            {Mode.LOW_POWER, true, true, State.NETWORK},
            {Mode.PASSIVE, false, false, State.PASSIVE},
        };
        for (Object[] k : cases) {
            Host h = new Host();
            shadowOf(h.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, (Boolean) k[1]);
            shadowOf(h.locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, (Boolean) k[2]);
            SmartPositionController c = new SmartPositionController(h.app, "");
            c.mode = (Mode) k[0];
            c.start();
            // The row's text is the assert message, so a failure names its case.
            assertEquals(java.util.Arrays.toString(k), k[3], c.state);
            // Each controller is stopped before the next row builds a fresh Host.
            c.stop();
        }
    }
}
