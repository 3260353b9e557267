/*
 * Wraps one WifiScan instance, created once and never replaced.
 */
package com.obletia.telemetry;

public final class WifiHolder {

    public final WifiScan snapshot;

    public WifiHolder() {
        snapshot = new WifiScan();
    }
}
