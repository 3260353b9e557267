/*
 * Handles the service's commands on the worker looper and fans results out to registered client
 * Messengers. Each message passes a permission check and lazily creates the position controller
 * and measurement tracer. It is then matched on its what code: 1 start, 2 stop, 101 mode, 3 and 4
 * add and remove a listener, 201 feedback, 202 measurement. Start wires the tracer and controller
 * callbacks to the listener objects below, which broadcast state 102, location 103, raw location
 * 104, tracer location 303, traffic 304 to 307 and call feedback 201. Two timers persist state and
 * gate activity by battery.
 */
package com.obletia.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.obletia.call.CallListener;
import com.obletia.call.MeasTracer;
import com.obletia.call.SpeedTable;
import com.obletia.call.CallEvents.Event;
import com.obletia.telemetry.CellTracker;
import com.obletia.call.tracking.session.ReferencePoint;
import com.obletia.call.tracking.session.TrackingSession;
import com.obletia.telemetry.TrafficMonitor;
import com.obletia.client.Obletia;
import com.obletia.client.ObletiaFeedback;
import com.obletia.client.ObletiaMeasurement;
import com.obletia.smartposition.PositionListener;
import com.obletia.smartposition.SmartLocation;
import com.obletia.smartposition.SmartPosition;
import com.obletia.smartposition.SmartPositionController;
import com.obletia.util.CountdownTimer;
import com.obletia.util.MessageUtil;
import com.obletia.util.TimeUtils;

import java.util.ArrayList;

import timber.log.Timber;

public final class ServiceHandler extends Handler {

  private final Context context;
  /**
   * Client reply Messengers, one per binder; entries whose binder has died are dropped during
   * broadcast.
   */
  private final ArrayList<Messenger> listeners;
  private final PeriodicTask periodicTask;
  private final BatteryTask batteryTask;
  private MeasTracer measurementTracer;
  private SmartPositionController smartPosition;
  /**
   * Guards start and stop so repeated commands are ignored; the periodic task also checks it
   * before saving.
   */
  private boolean started;

  public ServiceHandler(Context context) {
    super();
    this.context = context;
    started = false;
    listeners = new ArrayList<>();
    periodicTask = new PeriodicTask();
    batteryTask = new BatteryTask();
  }

  @Override
  public final void handleMessage(Message msg) {
    // Checked on every message, so without permissions even stop and listener commands are
    // dropped.
    if (!ObletiaService.hasPermissions(context)) {
      Timber.e(
          "ObletiaService not allowed or not supported. Please check Android version "
              + "(>=GINGERBREAD) and permissions (Obletia::permissions)");
      return;
    }

    if (smartPosition == null) {
      smartPosition = new SmartPositionController(
          context,
          "com.obletia.service.smartposition"
      );
    }

    if (measurementTracer == null) {
      measurementTracer = new MeasTracer(
          context,
          "com.obletia.service.meastracer"
      );
    }

    ServiceMessage smsg = new ServiceMessage();
    smsg.message = msg;

    // start command
    if (smsg.message != null && smsg.message.what == 1) {
      if (started) {
        return;
      }

      Timber.i("Start command");

      started = true;

      // Callbacks are attached before each component starts, so its first events already reach the
      // listeners.
      measurementTracer.listener = measurementListener;
      measurementTracer.start();

      smartPosition.listener = smartPositionListener;
      smartPosition.selectSourceState();
      smartPosition.start();

      periodicTask.lastTickTime = TimeUtils.now();
      // First save happens 30 s after start; PeriodicTask.onFinish then lengthens the delay.
      periodicTask.startFor(30000L);

      // The battery check starts with a zero duration and then reschedules itself every 60 s from
      // onFinish.
      batteryTask.setDuration(0L);
      batteryTask.start();

      broadcast(
          listeners,
          ServiceMessage.stateMessage(smartPosition.state, smartPosition.mode)
      );
      return;
    }

    // stop command
    if (smsg.message != null && smsg.message.what == 2) {
      if (!started) {
        return;
      }

      Timber.i("Stop command");

      // Components stop in reverse start order; the resulting state is then broadcast to every
      // listener.
      batteryTask.stop();
      periodicTask.stop();
      smartPosition.stop();
      measurementTracer.stop();

      started = false;

      broadcast(
          listeners,
          ServiceMessage.stateMessage(smartPosition.state, smartPosition.mode)
      );
      return;
    }

    // mode command
    if (smsg.message != null && smsg.message.what == 101) {
      SmartPosition.Mode mode = smsg.getMode();
      Timber.i("Mode command: %s", mode);

      SmartPositionController controller = smartPosition;
      if (controller.mode != mode) {
        controller.mode = mode;
        controller.selectSourceState();
        // The mode is written to preferences only when they exist, but commitPrefs runs either
        // way.
        if (controller.preferences != null) {
          controller.prefsEditor.putInt("SmartPositionMode", SmartPosition.Mode.toInt(controller.mode));
        }
        controller.commitPrefs();
        // An OFF controller stays OFF; a running one restarts source selection from WAIT_SOURCE,
        // with state cleared to null first.
        if (controller.state != SmartPosition.State.OFF) {
          controller.state = null;
          controller.setState(SmartPosition.State.WAIT_SOURCE);
        }
      }

      return;
    }

    // add listener command
    if (smsg.message != null && smsg.message.what == 3) {
      Timber.i("New service listener command");

      Messenger m = smsg.message.replyTo;
      boolean needAdd = true;
      // Listeners are matched by binder, since two Messenger objects can wrap the same remote
      // endpoint.
      for (int j = listeners.size() - 1; j >= 0; --j) {
        if (listeners.get(j).getBinder().equals(m.getBinder())) {
          needAdd = false;
          break;
        }
      }
      if (needAdd) {
        listeners.add(m);
      }

      // State and mode are sent to the sender even when it was already registered.
      send(
          m,
          ServiceMessage.stateMessage(smartPosition.state, smartPosition.mode)
      );
      send(
          m,
          ServiceMessage.modeMessage(smartPosition.mode)
      );
      return;
    }

    // remove listener command
    if (smsg.message != null && smsg.message.what == 4) {
      Timber.i("Remove service listener command");

      Messenger m = smsg.message.replyTo;
      // Walks backwards so removing an entry does not skip the next one; every entry with that
      // binder goes.
      for (int j = listeners.size() - 1; j >= 0; --j) {
        if (listeners.get(j).getBinder().equals(m.getBinder())) {
          listeners.remove(j);
        }
      }
      return;
    }

    if (smsg.isFeedback()) {
      ObletiaFeedback feedback = smsg.getFeedback();
      Timber.i("Feedback command: %s", feedback);

      // Feedback is counted by cause only during an active tracking session with open metrics;
      // update is called before isActive is read.
      CellTracker tracker = measurementTracer.tracerService.tracker;
      if (tracker.tracking) {
        TrackingSession session = tracker.session;
        session.update();
        if (session.isActive() && tracker.metrics != null) {
          tracker.metrics.feedback.increment(feedback.getCause().toInt());
        }
      }
    }

    // measurement command
    if (smsg.message != null && smsg.message.what == 202) {
      // The class loader must be set before reading the Parcelable, or the bundle cannot unmarshal
      // the measurement type.
      smsg.message.getData().setClassLoader(ObletiaMeasurement.class.getClassLoader());
      ObletiaMeasurement measItem = smsg.message.getData().getParcelable("measurement");
      Timber.i("Measurement command: %s", measItem);

      CellTracker tracker = measurementTracer.tracerService.tracker;
      if (tracker.tracking) {
        TrackingSession session = tracker.session;
        session.update();
        if (session.isActive() && tracker.metrics != null) {
          switch (measItem.getCause()) {
            case MEAS_PING_TIME:
              tracker.metrics.feedbackPing.updateFromMeasurement(measItem);
              return;
            case MEAS_DOWNLOAD:
              tracker.metrics.feedbackDownload.updateFromMeasurement(measItem);
              return;
            case MEAS_UPLOAD:
              tracker.metrics.feedbackUpload.updateFromMeasurement(measItem);
              break;
            default:
              break;
          }
        }
      }
    }
  }

  private static boolean send(Messenger target, Message message) {
    // Returns false only for a dead binder; a RemoteException is logged and still counts as sent,
    // so that listener is kept.
    if (!target.getBinder().isBinderAlive()) {
      return false;
    }
    try {
      target.send(message);
    } catch (RemoteException ex) {
      Timber.e("Exception: %s", ex.getMessage());
    }
    return true;
  }

  /**
   * Each listener gets its own copy, since one Message can be queued only once, and walking
   * backwards lets dead listeners be removed in place. The passed message itself is never sent.
   */
  private static void broadcast(ArrayList<Messenger> listeners, Message message) {
    for (int j = listeners.size() - 1; j >= 0; --j) {
      Message m = MessageUtil.copyMessage(message);
      if (!send(listeners.get(j), m)) {
        Timber.e("Error: listener is bad");
        listeners.remove(j);
      }
    }
  }

  private final CallListener measurementListener = new CallListener() {

    @Override
    public final void onLocation(SmartLocation smartLocation) {
      // Locations the tracer accepted, sent as 303 under the key "smartlocation".
      Message m = MessageUtil.obtain(303);
      m.getData().putParcelable("smartlocation", smartLocation);
      broadcast(listeners, m);
    }

    @Override
    public final void onEvent(Event event) {
      // Events accumulate per call from START to END; START also discards leftovers from a call
      // that never ended.
      CallFeedbackListener listener = feedbackListener;
      if (event == Event.START) {
        listener.events.clear();
      }
      listener.events.add(event);
      // On END at most one cause is reported, by priority: abnormally short gives CALL_NO_ACCESS,
      // then any drop variant gives CALL_DROPPED, then BAD_QUAL gives CALL_BAD_QUALITY. Example:
      // START, BAD_QUAL, FAILURE_DROP_HO, END reports only CALL_DROPPED; a call with none of these
      // reports nothing.
      if (listener.events.contains(Event.END)) {
        if (listener.events.contains(Event.FAILURE_ABNORMALLY_SHORT)) {
          listener.onFeedback(Obletia.FeedbackCause.CALL_NO_ACCESS);
        } else if (listener.events.contains(Event.FAILURE_DROP)
            || listener.events.contains(Event.FAILURE_DROP_HO)
            || listener.events.contains(Event.FAILURE_DROP_HO_IRAT)
            || listener.events.contains(Event.FAILURE_DROP_HO_SRVCC)
            || listener.events.contains(Event.FAILURE_DROP_HO_SRVCC_RADIO)) {
          listener.onFeedback(Obletia.FeedbackCause.CALL_DROPPED);
        } else if (listener.events.contains(Event.BAD_QUAL)) {
          listener.onFeedback(Obletia.FeedbackCause.CALL_BAD_QUALITY);
        }
      }
      if (event == Event.END) {
        listener.events.clear();
      }
    }

    @Override
    public final void onSample(
        long user,
        long channel,
        long peak,
        TrafficMonitor.NetworkType networkType
    ) {
      // Samples with no valid network type are not forwarded.
      if (networkType == TrafficMonitor.NetworkType.NOT_VALID) {
        return;
      }

      // 304 for mobile samples, 306 otherwise
      broadcast(
          listeners,
          (networkType == TrafficMonitor.NetworkType.MOBILE)
              ? ServiceMessage.measurementMessage(
              304,
              user,
              channel,
              peak
          )
              : ServiceMessage.measurementMessage(
                  306,
                  user,
                  channel,
                  peak
              )
      );
    }

    @Override
    public final void onSummary(
        long user,
        long channel,
        long peak,
        TrafficMonitor.NetworkType networkType
    ) {
      if (networkType == TrafficMonitor.NetworkType.NOT_VALID) {
        return;
      }

      // 305 for mobile summaries, 307 otherwise
      broadcast(
          listeners,
          (networkType == TrafficMonitor.NetworkType.MOBILE)
              ? ServiceMessage.measurementMessage(
              305,
              user,
              channel,
              peak
          )
              : ServiceMessage.measurementMessage(
                  307,
                  user,
                  channel,
                  peak
              )
      );
    }
  };

  private final CallFeedbackListener feedbackListener = new CallFeedbackListener() {

    @Override
    public void onFeedback(Obletia.FeedbackCause cause) {
      // Goes out as 201, the same code clients use to send feedback back to the service.
      ObletiaFeedback feedback = new ObletiaFeedback(cause);
      broadcast(listeners, ServiceMessage.feedbackMessage(feedback));
    }
  };

  private final PositionListener smartPositionListener = new PositionListener() {

    @Override
    public final void onStateChanged(SmartPosition.State state, SmartPosition.Mode mode) {
      // The arguments are ignored; the controller's current state and mode are broadcast instead.
      broadcast(
          listeners,
          ServiceMessage.stateMessage(smartPosition.state, smartPosition.mode)
      );
    }

    @Override
    public final void onLocationChanged(SmartLocation smartLocation) {
      MeasTracer tracer = measurementTracer;
      // Mode and state are read once here, before this fix is processed, and counted in the
      // metrics below.
      SmartPosition.State state = smartPosition.state;
      SmartPosition.Mode mode = smartPosition.mode;

      // A fix is accepted only while tracking with an active session, and only if it is valid, no
      // less accurate than config.maxAccuracy and not mocked.
      boolean accepted;
      CellTracker tracker = tracer.tracerService.tracker;
      if (tracker.tracking) {
        TrackingSession session = tracker.session;
        session.update();
        // The fix is copied into the session before isActive is read, so even an inactive session
        // holds the latest location.
        session.location.copyLocation(smartLocation);
        if (session.isActive()) {
          // drop inaccurate or mocked fixes
          if (session.location.isValid()
              && (session.location.getAccuracy() > session.config.maxAccuracy
                  || session.location.isMock())) {
            session.location.invalidate();
          }
          if (session.location.isValid()) {
            if (session.referencePoint != null) {
              ReferencePoint point = session.referencePoint;
              SmartLocation current = session.location;
              float distance;
              if (current == null) {
                distance = Float.MAX_VALUE;
              } else {
                // Location.distanceBetween puts the distance in metres in results[0]; moving
                // farther than config.maxDistance from the reference point ends the area.
                float[] results = new float[3];
                Location.distanceBetween(
                    current.getLatitude(),
                    current.getLongitude(),
                    point.latitude,
                    point.longitude,
                    results);
                distance = results[0];
              }
              if (distance > session.config.maxDistance) {
                session.onAreaLeft();
              }
            }

            double speedKMPH = session.location.getSpeedKMPH();
            // close the current stats when the speed leaves their range
            if (tracker.metrics != null) {
              int minSpeed = tracker.metrics.speedMin;
              int maxSpeed = tracker.metrics.speedMax;
              if (!Double.isNaN(speedKMPH)) {
                if ((int) (minSpeed * 0.8999999985098839) > speedKMPH
                    || speedKMPH > (int) (maxSpeed * 1.1000000014901161)) {
                  session.closeStats();
                }
              } else if (minSpeed != -1 || maxSpeed != -1) {
                session.closeStats();
              }
            }

            // With no open metrics, new stats open in the first SpeedTable range where from ≤
            // speed < to; a NaN or unmatched speed keeps -1 and -1. Example: with ranges 0 to 10
            // and 10 to 30, 10 km/h falls in 10 to 30.
            if (tracker.metrics == null) {
              session.speedFrom = -1;
              session.speedTo = -1;
              if (!Double.isNaN(speedKMPH)) {
                for (int k = 0; k < SpeedTable.ranges.length; k++) {
                  int from = SpeedTable.ranges[k][0];
                  int to = SpeedTable.ranges[k][1];
                  if (from <= speedKMPH && speedKMPH < to) {
                    session.speedFrom = from;
                    session.speedTo = to;
                    break;
                  }
                }
              }
              session.openStats();
            }

            if (tracker.metrics != null) {
              // The same location feeds network accuracy, GPS accuracy and speed once stats are
              // open after the steps above.
              tracker.metrics.qposNet.updateAccuracy(session.location);
              tracker.metrics.speed.updateSpeed(session.location);
              tracker.metrics.qposGps.updateAccuracy(session.location);
            }
            accepted = true;
          } else {
            // A rejected fix during an active session closes the current stats.
            session.closeStats();
            accepted = false;
          }
        } else {
          accepted = false;
        }
      } else {
        accepted = false;
      }

      if (accepted) {
        // tracer.listener is measurementListener once started, so an accepted fix is rebroadcast
        // as 303.
        tracer.listener.onLocation(smartLocation);
      }

      if (tracker.tracking) {
        TrackingSession session = tracker.session;
        session.update();
        if (session.isActive() && tracker.metrics != null) {
          tracker.metrics.smartMode.add(mode.mValue, 1L);
          tracker.metrics.smartState.add(state.mValue, 1L);
        }
      }

      // Every fix, accepted or not, is broadcast as 103 to all listeners.
      broadcast(listeners, ServiceMessage.locationMessage(smartLocation));
    }

    @Override
    public final void onRawLocation(SmartPosition.SourceType source, Location rawLocation) {
      // Raw fixes go out as 104 under "location"; the source type is not forwarded.
      Message m = MessageUtil.obtain(104);
      Bundle b = m.getData();
      b.putParcelable("location", rawLocation);
      broadcast(listeners, m);
    }
  };

  /**
   * Saves position and tracer state while started, growing the delay between saves.
   */
  private final class PeriodicTask extends CountdownTimer {

    long lastTickTime;

    PeriodicTask() {
      lastTickTime = 0;
    }

    @Override
    public final void onFinish() {
      // Returning here also ends the rescheduling, since startFor is not reached.
      if (!started) {
        return;
      }

      lastTickTime = TimeUtils.now();

      // After saving, the delay grows from the 30 s start to 90 s, 150 s and so on up to 570 s,
      // then stays at 600 s.
      smartPosition.persistAndCommit();
      measurementTracer.save();

      // back off by one minute per round, up to ten minutes
      startFor(Math.min(durationMillis + 60000L, 600000L));
    }
  }

  /**
   * Every minute decides whether tracing and positioning may run, from charging state and how long
   * positioning has been active.
   */
  private final class BatteryTask extends CountdownTimer {

    @Override
    public final void onFinish() {
      // A negative minInterval skips the battery check and retries in a minute.
      if (measurementTracer.profileManager.minInterval < 0) {
        this.startFor(60000);
        return;
      }

      IntentFilter batFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
      // Registering a null receiver returns the sticky battery intent without subscribing.
      Intent batStatus = context.registerReceiver(null, batFilter);
      int chargeStatus = batStatus != null
          ? batStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
          : BatteryManager.BATTERY_STATUS_UNKNOWN;
      int level = batStatus != null ? batStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : 0;
      int scale = batStatus != null ? batStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : 1;
      // Level becomes a fraction, e.g. 45 of 100 gives 0.45; without the intent, level 0 and scale
      // 1 give 0.
      float batteryLevel = (scale != 0) ? (float) level / scale : 0;
      boolean isFullyCharged;
      boolean allowFullLocation;
      // Charging always allows full activity and counts as fully charged above 0.9; full status
      // allows it too.
      switch (chargeStatus) {
        case BatteryManager.BATTERY_STATUS_CHARGING:
          isFullyCharged = batteryLevel > 0.9;
          allowFullLocation = true;
          break;
        case BatteryManager.BATTERY_STATUS_FULL:
          isFullyCharged = true;
          allowFullLocation = true;
          break;
        default:
          isFullyCharged = false;
          // On battery or unknown status, activity continues only while the controller's active
          // time is below minInterval, e.g. 700000 ms active against 600000 ms stops everything.
          long elapsedActiveTime = smartPosition.activeTimer.getTotalMillis();
          long minInterval = measurementTracer.profileManager.minInterval;
          allowFullLocation = elapsedActiveTime < minInterval;
          break;
      }

      if (allowFullLocation) {
          Timber.i("SDK: activity allowed");
        measurementTracer.start();
        smartPosition.start();
        periodicTask.start();
      } else {
          Timber.i("SDK: activity NOT allowed");
        periodicTask.stop();
        smartPosition.stop();
        measurementTracer.stop();
      }

      // A full charge resets the active-time budget to zero, keeping the timer running if it was.
      if (isFullyCharged) {
        boolean running = smartPosition.activeTimer.isRunning();
        smartPosition.activeTimer.resetTo(0);
        if (running) {
          smartPosition.activeTimer.start();
        }
      }
      this.startFor(60000);
    }
  }
}
