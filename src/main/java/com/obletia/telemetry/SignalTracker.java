/*
 * Holds one RadioState and keeps its generation and code in step with the reported
 * TelephonyManager network type. Static helpers check PLMN matches and RSSI ranges and set fields
 * on a RadioState.
 */
package com.obletia.telemetry;

import static android.telephony.TelephonyManager.NETWORK_TYPE_EDGE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_GPRS;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_LTE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_UMTS;

public final class SignalTracker {

    public final RadioState state;

    public SignalTracker() {
        state = new RadioState();
    }

    /**
     * Maps the network type to generation 1 (GPRS, EDGE), 2 (UMTS and HSPA variants) or 3 (LTE),
     * and anything else to Integer.MAX_VALUE. The state is reset only when that generation
     * changes, e.g. HSDPA to LTE but not HSDPA to HSUPA. The new values are written after the
     * reset.
     */
    public final void setGeneration(final int generation) {
        int newGen = Integer.MAX_VALUE;
        switch (generation) {
            case NETWORK_TYPE_GPRS:
            case NETWORK_TYPE_EDGE:
                newGen = 1;
                break;
            case NETWORK_TYPE_UMTS:
            case NETWORK_TYPE_HSPA:
            case NETWORK_TYPE_HSDPA:
            case NETWORK_TYPE_HSUPA:
            case NETWORK_TYPE_HSPAP:
                newGen = 2;
                break;
            case NETWORK_TYPE_LTE:
                newGen = 3;
                break;
        }
        if (state.generation != newGen) {
            state.reset(); // reset when gen changes
        }
        state.generation = newGen; // update gen
        state.code = generation; // update code
    }

    /**
     * Compares numerically, so "05" matches 5; a null or non-numeric part makes parseInt throw
     * NumberFormatException, and the result is false.
     */
    public static boolean matchesPlmn(int mcc, int mnc, final Params.Plmn plmn) {
        try {
            if (mcc != Integer.parseInt(plmn.mcc)) {
                return false;
            }
            if (mnc != Integer.parseInt(plmn.mnc)) {
                return false;
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static void setArfcn(final RadioState state, final int arfcn) {
        state.arfcn = arfcn;
    }

    public static void setLevelIfPositive(final RadioState state, final int level) {
        if (level > 0) state.level = level;
    }

    /**
     * Both bounds are exclusive: -75 passes, while -1 and -160 fail.
     */
    public static boolean isValidRssi(final int rssi) {
        return rssi > -160 && rssi < -1;
    }
}
