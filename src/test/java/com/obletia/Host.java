/*
 * Test fixture that plays the host app around a ServiceHandler driven directly on the Robolectric
 * main looper. The constructor grants the service's required permissions, create builds the
 * handler, and every message sent to the client Messenger is kept in got, which codes and last
 * read back. Most calls idle the main looper afterwards, so handler work has finished before a
 * test asserts. The accessors reach into the handler by reflection for its MeasTracer, CellTracker
 * and phone listener. The telephony input methods call that listener directly, so they need a
 * handler whose tracer already exists.
 */
package com.obletia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.obletia.call.MeasTracer;
import com.obletia.service.ObletiaService;
import com.obletia.service.ServiceHandler;
import com.obletia.service.ServiceMessage;
import com.obletia.storage.ServerConfig;
import com.obletia.telemetry.CellTracker;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part in tests: permissions, a ServiceHandler on the main looper as ObletiaService's
 * thread runs it, a registered client that keeps what it gets, and device input.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Message> got = new ArrayList<>();
    public final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a Message once handleMessage returns, so a copy is kept instead
            // of msg itself.
            Message copy = new Message();
            copy.copyFrom(msg);
            got.add(copy);
        }
    });
    public ServiceHandler handler;

    public Host() {
        shadowOf(app).grantPermissions(ObletiaService.getRequiredPermissions());
    }

    /** Points ServerConfig at the given base URLs, as the host app's manifest meta-data does. */
    public Host servers(String urls) {
        android.os.Bundle meta = new android.os.Bundle();
        meta.putString(ServerConfig.SERVER_URLS, urls);
        // Writes meta-data onto the package info Robolectric holds for this app, so it has to be
        // set before any code that reads it runs.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        return this;
    }

    /** Idles the main looper until the condition holds, while other threads work. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms, about 5 s. If the condition never holds it returns quietly
        // and leaves failure to the test's asserts.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    public Host create() {
        handler = new ServiceHandler(app);
        return this;
    }

    public void send(Message m) {
        handler.sendMessage(m);
        // Idling right after sending runs the message and anything it posts, so the replies are
        // already in got when send returns.
        idle();
    }

    public void send(int what) {
        Message m = new Message();
        m.what = what;
        send(m);
    }

    public void register() {
        // Registration goes through the handler like any command; the tests expect a state reply
        // (102) and a mode reply (101) in return.
        send(ServiceMessage.registrationMessage(client, true));
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    public static void advance(long millis) {
        // Moves the looper clock forward by millis and runs whatever falls due; this is how the
        // tests pass timeouts without waiting.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    public List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        for (Message m : got) codes.add(m.what);
        return codes;
    }

    public Message last(int what) {
        // Searches from the newest message back and returns null when no message with that code
        // came.
        for (int i = got.size() - 1; i >= 0; i--) if (got.get(i).what == what) return got.get(i);
        return null;
    }

    public MeasTracer tracer() {
        // null until the handler has built its tracer; a start refused for missing permissions
        // leaves it null.
        return ReflectionHelpers.getField(handler, "measurementTracer");
    }

    public CellTracker tracker() {
        return tracer().tracerService.tracker;
    }

    public PhoneStateListener phone() {
        return tracer().tracerService.phoneListener;
    }

    /** A ready SIM and network of the given PLMN, in service on the given network type. */
    public void inService(String plmn, int networkType) {
        // A ready SIM, with SIM and network operator set to the same PLMN, then an in-service
        // state pushed to the listener.
        ShadowTelephonyManager t = shadowOf(telephony());
        t.setSimState(TelephonyManager.SIM_STATE_READY);
        t.setSimOperator(plmn);
        t.setNetworkOperator(plmn);
        t.setNetworkType(networkType);
        serviceState(ServiceState.STATE_IN_SERVICE);
    }

    public void serviceState(int state) {
        ServiceState s = new ServiceState();
        s.setState(state);
        // Calls the listener itself rather than going through TelephonyManager, so tracer() must
        // not be null here.
        phone().onServiceStateChanged(s);
    }

    public void cell(int lac, int cid, int psc) {
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(lac, cid);
        location.setPsc(psc);
        phone().onCellLocationChanged(location);
    }

    public LocationManager locationManager() {
        return (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
    }

    public TelephonyManager telephony() {
        return (TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
    }

    public void fix(String provider, double lat, double lon, float accuracy, float speed) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setSpeed(speed);
        // Both wall time and elapsed realtime are set, so the fix reads as current.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to listeners registered for its provider, and idle
        // delivers it before returning.
        shadowOf(locationManager()).simulateLocation(l);
        idle();
    }
}
