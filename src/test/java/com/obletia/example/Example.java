/*
 * Runs the whole library once as a host app would, through a bound ObletiaService under
 * Robolectric rather than a ServiceHandler made by hand. The script registers a client, starts,
 * feeds two network fixes, switches to HIGH_ACCURACY, feeds a GPS fix, simulates a short call and
 * stops. It pauses after each step so the main looper delivers the replies. Nothing is asserted:
 * print writes each reply, and Timber and the Robolectric log also go to standard output, so the
 * printed output is the result.
 */
package com.obletia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.telephony.TelephonyManager;

import com.obletia.service.ObletiaService;
import com.obletia.service.ServiceMessage;
import com.obletia.smartposition.SmartPosition;
import com.obletia.util.MessageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import timber.log.Timber;

/**
 * The host app's part, under Robolectric: it binds ObletiaService, listens, sends commands, feeds
 * fixes and a call, and prints every message that the service sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private static void print(Message msg) {
        // Wraps the raw Message in a ServiceMessage so its getters can decode the bundle. The code
        // decides which getters apply: 103 and 303 both carry a smart location, and any other code
        // is printed as user, channel and peak.
        ServiceMessage m = new ServiceMessage();
        m.message = msg;
        switch (msg.what) {
            case 101:
                System.out.println("101 mode " + m.getMode());
                break;
            case 102:
                System.out.println("102 state " + SmartPosition.State.fromInt(msg.getData().getInt("state")) + ", mode " + m.getMode());
                break;
            case 103:
            case 303:
                System.out.println(msg.what + " location " + m.getSmartLocation());
                break;
            case 104:
                System.out.println("104 raw location " + msg.getData().getParcelable("location"));
                break;
            case 201:
                System.out.println("201 feedback " + m.getFeedback().getCause());
                break;
            default:
                System.out.println(msg.what + " user " + m.getUser() + ", channel " + m.getChannel() + ", peak " + m.getPeak());
        }
    }

    private static void pause() throws InterruptedException {
        pause(500);
    }

    private static void pause(long millis) throws InterruptedException {
        // The real sleep between rounds lets work on other threads go on; 500 ms, for example,
        // gives 20 rounds of 25 ms, each followed by idling the main looper.
        for (int i = 0; i < millis / 25; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void fix(LocationManager manager, String provider, double lat, double lon) throws InterruptedException {
        // providers take a new fix only after some time has passed
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(12);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(l);
        pause();
    }

    @Test
    public void run() throws Exception {
        Timber.plant(new Timber.DebugTree());
        // Robolectric's log goes to standard output, so the service's own log lines interleave
        // with the printed replies.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the service is built, because the service refuses
        // commands without them.
        shadowOf(app).grantPermissions(ObletiaService.getRequiredPermissions());

        ObletiaService service = Robolectric.buildService(ObletiaService.class).create().get();
        // onBind returns the binder of the service's Messenger; wrapping it gives the same path a
        // bound host app uses.
        Messenger messenger = new Messenger(service.onBind(new Intent()));
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                print(msg);
            }
        });

        System.out.println("> add listener");
        // The client's handler runs on the main looper, so replies arrive only while pause idles
        // it.
        messenger.send(ServiceMessage.registrationMessage(client, true));
        // the first command builds the service's parts, which takes a while here
        pause(3000);
        System.out.println("> start");
        // Command 1 starts tracking and command 2 stops it, the same codes the tests send.
        messenger.send(MessageUtil.obtain(1));
        pause();
        System.out.println("> two network fixes, passed on passively");
        LocationManager locations = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        fix(locations, LocationManager.NETWORK_PROVIDER, 48.1374, 11.5755);
        fix(locations, LocationManager.NETWORK_PROVIDER, 48.1384, 11.5765);
        System.out.println("> mode HIGH_ACCURACY");
        messenger.send(ServiceMessage.modeMessage(SmartPosition.Mode.HIGH_ACCURACY));
        pause();
        System.out.println("> a GPS fix");
        fix(locations, LocationManager.GPS_PROVIDER, 48.1376, 11.5757);
        System.out.println("> a call that ends at once");
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE);
        // OFFHOOK and then IDLE with no pause between them make a call that ends at once; the
        // following pause lets the listeners handle both changes.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        pause();
        System.out.println("> stop");
        messenger.send(MessageUtil.obtain(2));
        pause();
        // onDestroy is called by hand to shut the service down at the end of the script.
        service.onDestroy();
    }
}
