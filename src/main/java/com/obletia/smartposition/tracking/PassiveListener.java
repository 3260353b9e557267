/*
 * Registers this listener on the passive provider, which delivers fixes that other requests
 * produce, and hands each fix to the subclass through onLocation. Unlike the GPS and network
 * listeners, it uses one fixed interval for every mode, keeps no availability flag, and ignores
 * status and enable or disable events. The attached flag links startUpdates to stopUpdates in the
 * same way, so a start in a different mode while attached removes and re-adds the registration.
 */
package com.obletia.smartposition.tracking;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.obletia.smartposition.SmartPosition;

import timber.log.Timber;

/**
 * Listens to passive location from {@link LocationManager}.
 */
public abstract class PassiveListener implements LocationListener {

    private final LocationManager locationManager;
    private SmartPosition.Mode mode;
    /**
     * Set only after a registration succeeds and cleared by stopUpdates.
     */
    private boolean attached = false;

    public PassiveListener(final LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    public final void startUpdates(final SmartPosition.Mode newMode) {
        try {
            if (!hasPassiveProvider()) {
                return;
            }

            // The mode does not change the request, yet a different mode still causes a remove and
            // re-register.
            if (attached && (mode != newMode)) {
                stopUpdates();
            }

            if (!attached) {
                mode = newMode;
                // At most one fix every 2 s or 20 m, whatever the mode.
                int timeMs = 2000;
                int distanceM = 20;
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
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
     * Only SecurityException is caught; other exceptions from removeUpdates propagate.
     */
    public final void stopUpdates() {
        try {
            if (!hasPassiveProvider()) {
                return;
            }

            if (attached) {
                attached = false;
                locationManager.removeUpdates(this);
            }
        } catch (SecurityException e) {
            Timber.e("Exception: %s", e.getMessage());
        }
    }

    private boolean hasPassiveProvider() {
        // Checks presence in the full provider list, not whether the provider is enabled.
        return locationManager.getAllProviders().indexOf(LocationManager.PASSIVE_PROVIDER) >= 0;
    }

    protected abstract void onLocation(Location location);

    @Override
    public void onLocationChanged(final Location location) {
        // Store collected location
        onLocation(location);
    }

    /**
     * Status and enable or disable events are ignored, since nothing here tracks availability.
     */
    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(final String provider) {
    }

    @Override
    public void onProviderDisabled(final String provider) {
    }

    @Override
    public String toString() {
        // power is read live from the LocationManager on each call.
        return this.getClass().getSimpleName()
                + "[power=" + locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)
                + ", attached=" + attached
                + "]";
    }
}
