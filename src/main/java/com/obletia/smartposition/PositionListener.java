package com.obletia.smartposition;

import android.location.Location;

/**
 * Callbacks from the positioning code; onLocationChanged gets the processed fix, onRawLocation the
 * provider's own Location.
 */
public interface PositionListener {
    /**
     * Smart location update
     */
    void onLocationChanged(SmartLocation location);

    /**
     * Change in state and mode
     */
    void onStateChanged(SmartPosition.State state, SmartPosition.Mode mode);

    /**
     * Raw location update
     * @param provider GPS or Network provider
     */
    void onRawLocation(SmartPosition.SourceType provider, Location location);
}
