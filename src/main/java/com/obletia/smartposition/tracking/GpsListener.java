/*
 * Registers this listener for GPS fixes with a time and distance interval chosen by the mode, and
 * turns the platform callbacks into three abstract hooks for a subclass. Fixes and status reports
 * feed the available flag through setAvailable, which calls onAvailabilityChanged only when the
 * value really changes. Provider enable and disable events go straight to onEnabledChanged. The
 * attached flag ties startUpdates to stopUpdates: a start while attached in another mode first
 * stops, and stopUpdates also clears available, so the next fix reports availability again. Both
 * methods do nothing when the device has no GPS provider.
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
 * Listens to GPS location from {@link LocationManager}.
 */
public abstract class GpsListener implements LocationListener {

    /**
     * Supplied by the caller and used for every registration, removal and provider query.
     */
    private final LocationManager locationManager;
    private SmartPosition.Mode mode;
    /**
     * True only after requestLocationUpdates returned without throwing, until stopUpdates clears
     * it.
     */
    public boolean attached = false;
    /**
     * Last value passed to onAvailabilityChanged; stopUpdates clears it without calling that hook.
     */
    public boolean available = false;

    public GpsListener(final LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    /**
     * Changing the mode re-registers the listener, and the same mode is a no-op. Exceptions,
     * including a missing location permission, are logged and swallowed, and leave attached unset
     * so that the next start tries again.
     */
    public final void startUpdates(final SmartPosition.Mode newMode) {
        try {
            // With no GPS provider on the device, mode and attached stay as they were.
            if (!hasGpsProvider()) {
                return;
            }

            // The same mode while attached passes both checks and requests nothing new.
            if (attached && (mode != newMode)) {
                stopUpdates();
            }

            if (!attached) {
                mode = newMode;
                // The zero interval and distance stay in place for any mode the switch does not
                // list.
                int timeMs = 0;
                int distanceM = 0;
                switch (mode) {
                    case LOW_POWER:
                        timeMs = 2000;
                        distanceM = 20;
                        break;
                    case BALANCED:
                        timeMs = 1000;
                        distanceM = 10;
                        break;
                    // HIGH_ACCURACY asks for fixes at most every 100 ms or 5 m, ten and two times
                    // tighter than BALANCED.
                    case HIGH_ACCURACY:
                        timeMs = 100;
                        distanceM = 5;
                        break;
                    default:
                        break;
                }
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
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
     * Only SecurityException is caught here, unlike startUpdates, so other exceptions from
     * removeUpdates reach the caller.
     */
    public final void stopUpdates() {
        try {
            if (!hasGpsProvider()) {
                return;
            }

            if (attached) {
                // The flag is cleared before removeUpdates, so if removal throws the listener is
                // still treated as detached.
                attached = false;
                locationManager.removeUpdates(this);
                available = false;
            }
        } catch (SecurityException e) {
            Timber.e("Exception: %s", e.getMessage());
        }
    }

    private boolean hasGpsProvider() {
        // Looks the provider up in the full provider list, enabled or not; isGpsEnabled answers
        // whether it is switched on.
        return locationManager.getAllProviders().indexOf(LocationManager.GPS_PROVIDER) >= 0;
    }

    public final boolean isGpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    protected abstract void onEnabledChanged(boolean enabled);

    protected abstract void onAvailabilityChanged(boolean available);

    protected abstract void onLocation(Location location);

    @Override
    public void onLocationChanged(final Location location) {
        // A delivered fix shows the provider works, so availability is raised before the subclass
        // sees the location.
        setAvailable(true);

        onLocation(location);
    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle bundle) {
        // Any status other than OUT_OF_SERVICE, including temporarily unavailable, counts as
        // available.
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

    /**
     * Suppresses repeated callbacks: two fixes in a row call onAvailabilityChanged(true) only
     * once.
     */
    private void setAvailable(final boolean isAvailable) {
        if (available != isAvailable) {
            available = isAvailable;
            onAvailabilityChanged(available);
        }
    }

    @Override
    public String toString() {
        // power is queried live from the LocationManager, while attached and available are the
        // cached flags.
        return this.getClass().getSimpleName()
                + "[power=" + isGpsEnabled()
                + ", attached=" + attached
                + ", available=" + available
                + "]";
    }
}
