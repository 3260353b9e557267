/*
 * Measures download and upload throughput from Android TrafficStats byte counters and hands
 * summaries to subclasses. sampleTask, set to duration 300, reads the counters and feeds each
 * Channel, which turns byte deltas into speed samples. reportTask, set to duration 1000, has each
 * Channel report average, capacity, peak, bytes and time through its Listener, which forwards to
 * onDownloadSample or onUploadSample. networkType selects the counters: MOBILE reads the
 * mobile-only ones, and any other value reads the device totals.
 */
package com.obletia.telemetry;

import android.net.TrafficStats;

import com.obletia.util.CountdownTimer;
import com.obletia.util.RingBuffer;
import com.obletia.util.TimeUtils;

import timber.log.Timber;

public abstract class TrafficMonitor {
    final CountdownTimer sampleTask;
    final CountdownTimer reportTask;
    /**
     * Also passed to every report's listener call; stop resets it to NOT_VALID.
     */
    NetworkType networkType = NetworkType.NOT_VALID;
    final TrafficMonitor.Channel downstream = new TrafficMonitor.Channel();
    final TrafficMonitor.Channel upstream = new TrafficMonitor.Channel();
    /**
     * Guards stop, so a call while not started does nothing.
     */
    boolean started = false;

    protected abstract void onDownloadSample(long averageUtilization, long capacity, long peakUtilization, long sampleBytes, long sampleTime, NetworkType type);

    protected abstract void onUploadSample(long averageUtilization, long capacity, long peakUtilization, long sampleBytes, long sampleTime, NetworkType type);

    public TrafficMonitor() {
        // The two listeners differ only in which abstract callback they reach, which lets Channel
        // work without knowing its direction.
        TrafficMonitor.Listener DL_LISTENER = new TrafficMonitor.Listener() {
            @Override
            public void onSample(long averageUtilization, long capacity, long peakUtilization, long sampleBytes, long sampleTime, NetworkType type) {
                TrafficMonitor.this.onDownloadSample(averageUtilization, capacity, peakUtilization, sampleBytes, sampleTime, type);
            }
        };
        TrafficMonitor.Listener UL_LISTENER = new TrafficMonitor.Listener() {
            @Override
            public void onSample(long averageUtilization, long capacity, long peakUtilization, long sampleBytes, long sampleTime, NetworkType type) {
                TrafficMonitor.this.onUploadSample(averageUtilization, capacity, peakUtilization, sampleBytes, sampleTime, type);
            }
        };
        this.downstream.listener = DL_LISTENER;
        this.upstream.listener = UL_LISTENER;
        this.sampleTask = new CountdownTimer() {
            @Override
            public void onFinish() {
                try {
                    if (TrafficMonitor.this.networkType == TrafficMonitor.NetworkType.MOBILE) {
                        TrafficMonitor.this.downstream.notify(TrafficStats.getMobileRxBytes());
                        TrafficMonitor.this.upstream.notify(TrafficStats.getMobileTxBytes());
                    } else {
                        TrafficMonitor.this.downstream.notify(TrafficStats.getTotalRxBytes());
                        TrafficMonitor.this.upstream.notify(TrafficStats.getTotalTxBytes());
                    }
                } catch (Exception e) {
                    Timber.e("Exception: %s", e.getMessage());
                }
                // Restarts after every run, including one that threw, because the call sits after
                // the try block; failures are only logged.
                this.start();
            }
        };
        this.sampleTask.setDuration(300L);
        this.reportTask = new CountdownTimer() {
            @Override
            public void onFinish() {
                try {
                    TrafficMonitor.this.downstream.report();
                    TrafficMonitor.this.upstream.report();
                } catch (Exception e) {
                    Timber.e("Exception: %s", e.getMessage());
                }
                this.start();
            }
        };
        this.reportTask.setDuration(1000L);
    }

    /**
     * Channels are reset first, which sends a zero sample for any channel that had data.
     * reportTask is then finished, and both tasks are stopped.
     */
    public final void stop() {
        if (this.started) {
            this.downstream.reset();
            this.upstream.reset();
            this.reportTask.finish();
            this.sampleTask.stop();
            this.reportTask.stop();
            this.started = false;
            this.networkType = TrafficMonitor.NetworkType.NOT_VALID;
        }
    }

    public static enum NetworkType {
        MOBILE,
        WIFI,
        NOT_VALID
    }

    /**
     * Holds per-direction state: the last counter reading and its time, byte and time totals since
     * the last report, and two sample buffers. speedSamples is backed by 6 slots and feeds the
     * average; peakSamples is backed by 30 and feeds the peak.
     */
    private final class Channel {
        private boolean active;
        long lastTime;
        long lastBytes;
        long totalBytes;
        long totalTime;
        long currentSpeed;
        RingBuffer<Long> speedSamples;
        RingBuffer<Long> peakSamples;
        TrafficMonitor.Listener listener;

        Channel() {
            this.speedSamples = new RingBuffer<>(new Long[6]);
            this.peakSamples = new RingBuffer<>(new Long[30]);
            this.active = false;
            // active is cleared before reset, so reset does not call the listener, which the
            // constructor has not set yet.
            this.reset();
        }

        final void reset() {
            if (this.active) {
                // Sends a final all-zero sample tagged NOT_VALID, so the receiver sees the channel
                // drop to zero.
                this.listener.onSample(0L, 0L, 0L, 0L, 0L, NetworkType.NOT_VALID);
            }

            this.active = false;
            this.lastTime = 0L;
            this.lastBytes = 0L;
            this.totalBytes = 0L;
            this.totalTime = 0L;
            this.currentSpeed = 0L;
            this.speedSamples.clear();
            this.peakSamples.clear();
        }

        final void notify(long rxBytes) {
            // A zero reading is skipped entirely, which keeps the previous reading as the
            // baseline.
            if (rxBytes != 0L) {
                long durationMs = TimeUtils.now() - this.lastTime;
                long diffBytes = rxBytes - this.lastBytes;
                // The first reading after reset, a counter that did not grow, or no elapsed time
                // gives no speed. Instead, one sample is popped from each buffer, and the reading
                // only becomes the new baseline.
                if (this.lastTime != 0L && this.lastBytes != 0L && durationMs > 0L && diffBytes > 0L) {
                    // Example: 1500 new bytes over 300 ms give 8000 * 1500 / 300 = 40000 bits per
                    // second, which is added to both buffers.
                    this.totalBytes += diffBytes;
                    this.totalTime += durationMs;
                    // bits per second from the byte delta over the elapsed milliseconds
                    this.currentSpeed = 8000L * diffBytes / durationMs;
                    this.speedSamples.add(this.currentSpeed);
                    this.peakSamples.add(this.currentSpeed);
                    this.active = true;
                } else {
                    this.speedSamples.pop();
                    this.peakSamples.pop();
                }

                this.lastTime = TimeUtils.now();
                this.lastBytes = rxBytes;
            }

        }

        /**
         * Averages the speed buffer, derives capacity from that average and its peak, and takes
         * the peak of the longer peak buffer. It then clears the byte and time totals, so each
         * report covers only its own interval. Example: samples 100, 200 and 600 give an average
         * of 300 and a peak of 600; 300 is not above 300, so capacity is (300 + 600) / 2 = 450.
         */
        final void report() {
            long totalUtilization = 0L;
            long samples = this.speedSamples.size;
            long utilizationPeak = 0L;

            long capacity;
            for (int i = 0; i < this.speedSamples.size; ++i) {
                totalUtilization += this.speedSamples.getAt(i);
                utilizationPeak = utilizationPeak < this.speedSamples.getAt(i) ? this.speedSamples.getAt(i) : utilizationPeak;
            }

            // An empty buffer gives 0 instead of dividing by zero.
            long averageUtilization = samples > 0L ? totalUtilization / this.speedSamples.size : 0L;
            // a low average relative to the peak is pulled halfway toward the peak
            if (averageUtilization > utilizationPeak * 0.5D) {
                capacity = averageUtilization;
            } else {
                capacity = (averageUtilization + utilizationPeak) / 2L;
            }

            long peakUtilization = 0L;

            for (int i = 0; i < this.peakSamples.size; ++i) {
                peakUtilization = peakUtilization < this.peakSamples.getAt(i) ? this.peakSamples.getAt(i) : peakUtilization;
            }

            long sampleBytes = this.totalBytes;
            long sampleTime = this.totalTime;
            this.listener.onSample(averageUtilization, capacity, peakUtilization, sampleBytes, sampleTime, TrafficMonitor.this.networkType);
            this.totalTime = 0L;
            this.totalBytes = 0L;
        }
    }

    private interface Listener {
        void onSample(long averageUtilization, long capacity, long peakUtilization, long sampleBytes, long sampleTime, NetworkType type);
    }
}
