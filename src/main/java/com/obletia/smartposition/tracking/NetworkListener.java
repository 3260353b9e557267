/*
 * Registers this listener for network-provider fixes at a mode-dependent interval and forwards the
 * platform callbacks to abstract hooks for a subclass. Fixes and status reports update the
 * available flag, and onAvailabilityChanged fires only on a change. Enable and disable events go
 * to onEnabledChanged unchanged. startUpdates and stopUpdates share the private attached flag, so
 * a start in a new mode first removes the old registration. isUsable combines the live enabled
 * state with both flags, so after attaching it needs a fix or a status other than OUT_OF_SERVICE
 * before it returns true.
 */
package com.obletia.smartposition.tracking;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.obletia.smartposition.SmartPosition;

import timber.log.Timber;

/**
 * Listens to network location from {@link LocationManager}.
 */
public abstract class NetworkListener implements LocationListener {

    /**
     * Used for every registration, removal and provider query.
     */
    private final LocationManager locationManager;
    private SmartPosition.Mode mode;
    /**
     * Private here, so only startUpdates and stopUpdates change it; isUsable and toString read it.
     */
    private boolean attached = false;
    /**
     * Cleared by stopUpdates without calling onAvailabilityChanged.
     */
    public boolean available = false;

    public NetworkListener(final LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    /**
     * Re-registers only when the mode changes. Failures are logged and leave attached unset, so
     * the next start tries again.
     */
    public final void startUpdates(final SmartPosition.Mode newMode) {
        try {
            // Without a network provider, nothing is registered and the mode is not recorded.
            if (!hasNetworkProvider()) {
                return;
            }

            if (attached && (mode != newMode)) {
                stopUpdates();
            }

            if (!attached) {
                mode = newMode;
                // These zeros remain only for a mode the switch does not name.
                int timeMs = 0;
                int distanceM = 0;
                switch (mode) {
                    // LOW_POWER allows at most one fix per 20 s or 100 m, ten times the GPS
                    // listener's LOW_POWER interval.
                    case LOW_POWER:
                        timeMs = 20000;
                        distanceM = 100;
                        break;
                    case BALANCED:
                        timeMs = 5000;
                        distanceM = 50;
                        break;
                    case HIGH_ACCURACY:
                        timeMs = 1000;
                        distanceM = 25;
                        break;
                    default:
                        break;
                }
                // Both intervals are looser than the GPS listener's for the same mode.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                                       timeMs,
                                                       distanceM,
                                                       this);
                attached = true;
            }
        } catch (Exception e) {
            Timber.e("Exception: %s", e.getMessage());
        }
    }

    /**
     * Catches only SecurityException; any other exception from removeUpdates reaches the caller.
     */
    public final void stopUpdates() {
        try {
            if (!hasNetworkProvider()) {
                return;
            }

            if (attached) {
                // Cleared before removal, so a throwing removeUpdates still leaves the listener
                // marked detached.
                attached = false;
                locationManager.removeUpdates(this);
                available = false;
            }
        } catch (SecurityException e) {
            Timber.e("Exception: %s", e.getMessage());
        }
    }

    private boolean hasNetworkProvider() {
        // True when the provider exists at all, even if the user has switched it off.
        return locationManager.getAllProviders().indexOf(LocationManager.NETWORK_PROVIDER) >= 0;
    }

    public final boolean isNetworkEnabled() {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public final boolean isUsable() {
        // Example: provider on and attached but no fix yet gives false, because available starts
        // false.
        return isNetworkEnabled() && attached && available;
    }

    protected abstract void onEnabledChanged(boolean enabled);

    protected abstract void onAvailabilityChanged(boolean available);

    protected abstract void onLocation(Location location);

    @Override
    public void onLocationChanged(final Location location) {
        // Raised before onLocation, so the subclass already sees availability updated when the fix
        // arrives.
        setAvailable(true);

        onLocation(location);
    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle bundle) {
        // TEMPORARILY_UNAVAILABLE still counts as available; only OUT_OF_SERVICE lowers the flag.
        setAvailable(status != LocationProvider.OUT_OF_SERVICE);
    }

    @Override
    public void onProviderEnabled(final String provider) {
        onEnabledChanged(true);
    }

    @Override
    public void onProviderDisabled(final String provider) {
        onEnabledChanged(false);
    }

    private void setAvailable(final boolean isAvailable) {
        // Only a real change reaches onAvailabilityChanged, so a run of fixes fires it once.
        if (available != isAvailable) {
            available = isAvailable;
            onAvailabilityChanged(available);
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName()
                + "[power=" + isNetworkEnabled()
                + ", attached=" + attached
                + ", available=" + available
                + "]";
    }
}
