/*
 * Runs one delayed callback on an Android Handler: start posts the task with postDelayed and stop
 * removes it, while the running flag and start time are shared by the task, the remaining-time
 * query and toString. The no-argument Handler binds to the Looper of the constructing thread, so
 * the callback runs on that thread.
 */
package com.obletia.util;

import android.os.Handler;

/**
 * Handler-based one-shot countdown: {@link #start()} arms it for
 * {@link #setDuration(long)} ms, {@link #onFinish()} fires on completion.
 * {@link #getRemaining()} reports the time left while active.
 */
public abstract class CountdownTimer {
    boolean running = false;
    public long durationMillis = 0;
    private long startedMillis = 0;
    private final Handler handler = new Handler();
    private final Runnable tickTask = new Runnable() {
        @Override
        public final void run() {
            // The task only reaches finish while the timer is armed.
            if (running) finish();
        }
    };

    public CountdownTimer(long durationMillis) {
        setDuration(durationMillis);
    }

    public CountdownTimer() {
    }

    public final void setDuration(long millis) {
        // Negative durations clamp to zero, so a start after setDuration(-5) posts the task with
        // no delay.
        durationMillis = Math.max(0, millis);
    }

    public abstract void onFinish();

    public final long getRemaining() {
        // Example: with a 5000 ms duration started at 1000, a call at 3500 gives 5000 - 2500 =
        // 2500; once the time has run out it clamps to 0.
        return !running ? 0 : Math.max(0, durationMillis - (TimeUtils.now() - startedMillis));
    }

    public final void start() {
        // Stopping first removes any pending task, so a restart re-arms the timer rather than
        // queuing a second callback.
        stop();
        running = true;
        startedMillis = TimeUtils.now();
        handler.postDelayed(tickTask, durationMillis);
    }

    public final void startFor(long millis) {
        setDuration(millis);
        start();
    }

    public final void stop() {
        if (!running) return;
        running = false;
        startedMillis = 0;
        handler.removeCallbacks(tickTask);
    }

    public final void finish() {
        // Stopping before onFinish lets onFinish call start again for a fresh run.
        stop();
        onFinish();
    }

    @Override
    public String toString() {
        // The done value is the time elapsed since start, and it is 0 while idle.
        return getClass().getSimpleName() + "[active=" + running + ", duration=" + durationMillis
                + ", done=" + (!running ? 0 : Math.max(0, TimeUtils.now() - startedMillis))
                + ", left=" + getRemaining() + "]";
    }
}
