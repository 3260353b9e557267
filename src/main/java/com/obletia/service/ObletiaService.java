/*
 * Bound Android service that passes each client Messenger message to a dedicated looper thread
 * running ServiceHandler. onCreate builds the Messenger and blocks until the worker's handler
 * exists. onBind hands out that Messenger's binder, and onDestroy queues stop command 2 on the
 * worker. hasPermissions is also called by ServiceHandler on every message.
 */
package com.obletia.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.obletia.util.MessageUtil;

import timber.log.Timber;

public class ObletiaService extends Service {

  private ServiceThread worker;
  private Messenger messenger;

  @Override
  public void onCreate() {
    Timber.i("Service creating");

    messenger = new Messenger(new IncomingHandler());
    worker = new ServiceThread();
    // Blocks onCreate until the worker has its handler, so early messages from the binder are not
    // dropped by dispatch.
    worker.startAndWait();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Timber.i("onStartCommand ignored");

    // The service is meant to be bound; a started instance killed by the system is not recreated.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    if (messenger != null) {
      Timber.i("onBind %s", intent);

      return messenger.getBinder();
    }
    return null;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Timber.i("onUnbind %s", intent);

    // Returning true makes the system call onRebind when clients bind again after all had unbound.
    return true;
  }

  @Override
  public void onRebind(Intent intent) {
  }

  @Override
  public void onDestroy() {
    if (worker != null) {
      Timber.i("Service destroyed");

      worker.stopSafe();
    }
  }

  public static String[] getRequiredPermissions() {
    return new String[] {
      Manifest.permission.ACCESS_NETWORK_STATE,
      Manifest.permission.ACCESS_WIFI_STATE,
      Manifest.permission.INTERNET,
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION
    };
  }

  /**
   * False below Gingerbread, when any listed permission is denied to the caller or this process,
   * or on any exception.
   */
  public static boolean hasPermissions(Context context) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
        return false;
      }
      String[] permissions = getRequiredPermissions();
      for (int j = 0; j < permissions.length; j++) {
        if (context.checkCallingOrSelfPermission(permissions[j])
            == PackageManager.PERMISSION_DENIED) {
          return false;
        }
      }
      return true;
    } catch (Exception ex) {
      Timber.e("Exception: %s", ex.getMessage());
      return false;
    }
  }

  private final class IncomingHandler extends Handler {

    @Override
    public final void handleMessage(Message msg) {
      worker.dispatch(msg);
    }
  }

  private final class ServiceThread extends Thread {

    volatile ServiceHandler handler;

    /**
     * The wait loop runs on the calling thread; an interrupt ends it early and may leave handler
     * null.
     */
    public final void startAndWait() {
      this.start();
      try {
        // wait until the looper thread has created its handler or died
        while (handler == null && this.getState() != State.TERMINATED) {
          sleep(100);
        }
      } catch (Exception ex) {
        Timber.e("Exception: %s", ex.getMessage());
      }
    }

    @Override
    public final void run() {
      try {
        Looper.prepare();
        // Looper.prepare must come first because the handler binds to this thread's looper when
        // constructed.
        handler = new ServiceHandler(ObletiaService.this);
        Looper.loop();
      } catch (Exception ex) {
        Timber.e("Exception: %s", ex.getMessage());
      }
      // Cleared once the loop exits or fails, so dispatch and stopSafe stop posting to it.
      handler = null;
    }

    void dispatch(Message msg) {
      if (handler != null) {
        // The main looper recycles the incoming message after handleMessage returns, so a copy is
        // queued instead.
        Message m = MessageUtil.copyMessage(msg);
        handler.sendMessage(m);
      }
    }

    void stopSafe() {
      if (handler != null) {
        // stop command
        Message m = MessageUtil.obtain(2);
        handler.sendMessage(m);
      }
      interrupt();
    }
  }
}
