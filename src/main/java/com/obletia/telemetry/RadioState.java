package com.obletia.telemetry;

/**
 * The serving cell as the telephony callbacks describe it: generation (1 GSM, 2 WCDMA, 3 LTE) and
 * raw network type code, cell identity and signal values. Integer.MAX_VALUE means unknown.
 */
public final class RadioState {
    /**
     * These four are set only here; reset() leaves them as they are, so they carry over across
     * resets.
     */
    public int generation = Integer.MAX_VALUE;
    public int code = Integer.MAX_VALUE;
    public int level = Integer.MAX_VALUE;
    public int quality = Integer.MAX_VALUE;

    public int cellId;
    public int rncId;
    public int lac;
    public int tac;
    public int psc;
    public int pci;
    public int arfcn;
    public int neighborLevel;

    public int gsmDbm;
    public int gsmBer;
    public int wcdmaDbm;
    public int wcdmaEcio;
    public int lteRsrp;
    public int lteRsrq;
    public int lteCqi;
    public int lteRssnr;

    public RadioState() {
        // Sets identity and signals to unknown; the int default of 0 would look like a real value.
        reset();
    }

    /**
     * Clears the cell identity and the signal values; the generation, code, level and quality stay.
     */
    public final void reset() {
        cellId = Integer.MAX_VALUE;
        rncId = Integer.MAX_VALUE;
        lac = Integer.MAX_VALUE;
        tac = Integer.MAX_VALUE;
        psc = Integer.MAX_VALUE;
        pci = Integer.MAX_VALUE;
        arfcn = Integer.MAX_VALUE;
        neighborLevel = Integer.MAX_VALUE;
        gsmDbm = Integer.MAX_VALUE;
        gsmBer = Integer.MAX_VALUE;
        wcdmaDbm = Integer.MAX_VALUE;
        wcdmaEcio = Integer.MAX_VALUE;
        lteRsrp = Integer.MAX_VALUE;
        lteRsrq = Integer.MAX_VALUE;
        lteCqi = Integer.MAX_VALUE;
        lteRssnr = Integer.MAX_VALUE;
    }

    public final boolean isGsm() {
        return generation == 1;
    }

    public final boolean isWcdma() {
        return generation == 2;
    }

    public final boolean isLte() {
        return generation == 3;
    }

    /**
     * Only LTE has a tracking area, and only GSM and WCDMA have a location area.
     */
    public final boolean hasTrackingArea() {
        return isLte();
    }

    public final boolean hasLocationArea() {
        return isGsm() || isWcdma();
    }

    public final boolean hasCellId() {
        // False while the generation is unknown or any value other than 1 to 3.
        return isGsm() || isWcdma() || isLte();
    }
}
