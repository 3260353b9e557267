package com.obletia.call.tracking.session;

/**
 * Where a report's sample started: the session's first accepted fix.
 */
public final class ReferencePoint {

    /**
     * Final, so the point stays fixed once the session's first valid fix sets it.
     */
    public final double latitude;
    public final double longitude;

    public ReferencePoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
