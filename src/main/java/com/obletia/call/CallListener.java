package com.obletia.call;

import com.obletia.smartposition.SmartLocation;
import com.obletia.telemetry.TrafficMonitor;

/**
 * Receives call events, locations and traffic figures.
 */
public interface CallListener {
    void onEvent(CallEvents.Event event);

    /**
     * Uses the same argument set as onSummary: duration, transmitted bytes, received bytes and
     * network type.
     */
    void onSample(long duration, long txBytes, long rxBytes,
                  TrafficMonitor.NetworkType network);

    void onLocation(SmartLocation location);

    void onSummary(long duration, long txBytes, long rxBytes,
                   TrafficMonitor.NetworkType network);
}
