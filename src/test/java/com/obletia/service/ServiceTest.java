/*
 * Checks the service's command handling: replies to registration, start and stop, a listener added
 * twice, mode changes, and refusal without permissions. Most tests drive a ServiceHandler through
 * Host. The first one binds ObletiaService itself and waits with Host.await, because replies on
 * that path take a while to arrive.
 */
package com.obletia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Message;
import android.os.Messenger;

import com.obletia.Host;
import com.obletia.smartposition.SmartPosition.Mode;
import com.obletia.smartposition.SmartPosition.State;
import com.obletia.util.MessageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    private static State state(Message m) {
        // Reads the state code carried by a 102 message.
        return State.fromInt(m.getData().getInt("state"));
    }

    @Test
    public void boundClientGetsStateAndModeUntilItIsRemoved() throws Exception {
        Host h = new Host();
        ObletiaService service = Robolectric.buildService(ObletiaService.class).create().get();
        Messenger messenger = new Messenger(service.onBind(new Intent()));
        messenger.send(ServiceMessage.registrationMessage(h.client, true));
        // Registration alone yields two replies, state 102 and then mode 101; a fresh service is
        // OFF and in PASSIVE mode.
        Host.await(() -> h.got.size() == 2);
        assertEquals(Arrays.asList(102, 101), h.codes());
        assertEquals(State.OFF, state(h.got.get(0)));
        ServiceMessage mode = new ServiceMessage();
        mode.message = h.got.get(1);
        assertEquals(Mode.PASSIVE, mode.getMode());

        // removed, the client misses the start; added again, it gets the running state
        messenger.send(ServiceMessage.registrationMessage(h.client, false));
        messenger.send(MessageUtil.obtain(1));
        messenger.send(ServiceMessage.registrationMessage(h.client, true));
        // Four messages in all show that nothing arrived between removal and re-registration, and
        // the second 102 shows the start still took effect.
        Host.await(() -> h.got.size() == 4);
        assertEquals(Arrays.asList(102, 101, 102, 101), h.codes());
        assertEquals(State.PASSIVE, state(h.got.get(2)));
        service.onDestroy();
    }

    @Test
    public void withoutPermissionsEveryCommandIsRefused() {
        Host h = new Host();
        // Denying one location permission is enough. Not even the registration gets a reply, the
        // start gets none either, and no tracer is built.
        shadowOf(h.app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        h.create();
        h.register();
        h.send(1);
        assertTrue(h.got.isEmpty());
        assertEquals(null, h.tracer());
    }

    @Test
    public void listenerAddedTwiceIsKeptOnce() {
        Host h = new Host().create();
        h.register();
        h.register();
        // Each registration still answers with its two messages, so four arrive, while the
        // listener list holds the client only once.
        assertEquals(4, h.got.size());
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(h.handler, "listeners")).size());
    }

    @Test
    public void startRunsEverythingAndStopUndoesIt() {
        Host h = new Host().create();
        h.register();
        h.send(2);
        // The two messages are the registration replies; the stop added none.
        assertEquals("stop before start is ignored", 2, h.got.size());
        h.send(1);
        assertNotEquals(State.OFF, state(h.last(102)));
        assertTrue(h.tracer().tracerService.running);
        // A positive remaining time shows the profile ticker is running; after stop it reads 0.
        assertTrue(h.tracer().profileManager.ticker.getRemaining() > 0);
        int afterStart = h.got.size();
        h.send(1);
        assertEquals("a second start is ignored", afterStart, h.got.size());

        h.send(2);
        assertEquals(State.OFF, state(h.last(102)));
        assertFalse(h.tracer().tracerService.running);
        assertEquals(0, h.tracer().profileManager.ticker.getRemaining());
    }

    @Test
    public void modeChangeWhileRunningRestartsTheStateMachineAndIsStored() {
        Host h = new Host().create();
        h.register();
        h.send(ServiceMessage.modeMessage(Mode.LOW_POWER));
        // While stopped, a mode change sends nothing, so only the two registration replies are
        // present.
        assertEquals("stopped: no restart", 2, h.got.size());
        h.send(1);
        // Clearing got makes index 0 the first reply to the mode change.
        h.got.clear();
        h.send(ServiceMessage.modeMessage(Mode.HIGH_ACCURACY));
        // restarted from WAIT_SOURCE, the machine picks the search of the new mode at once
        assertEquals(State.GPS_SEARCH_ACTIVE, state(h.got.get(0)));
        assertEquals(Mode.HIGH_ACCURACY.mValue, h.got.get(0).getData().getInt("mode"));
        // The new mode is written to shared preferences, so it outlives this handler.
        assertEquals(Mode.HIGH_ACCURACY.mValue, h.app.getSharedPreferences("com.obletia.service.smartposition", 0)
                .getInt("SmartPositionMode", -1));
    }
}
