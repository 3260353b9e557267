package com.obletia.call;

import com.obletia.smartposition.SmartLocation;
import com.obletia.telemetry.TrafficMonitor;

/**
 * Receives call events, locations and traffic figures.
 */
public interface CallListener {
    void onEvent(CallEvents.Event event);

    /**
     * Uses the same argument set as onSummary: user, channel and peak rate in bit/s, and the
     * network type.
     */
    void onSample(long user, long channel, long peak,
                  TrafficMonitor.NetworkType networkType);

    void onLocation(SmartLocation location);

    void onSummary(long user, long channel, long peak,
                   TrafficMonitor.NetworkType networkType);
}
