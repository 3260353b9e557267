package com.obletia.telemetry;

/**
 * The operator name that the network shows; null when there is none.
 */
public class NetworkOperator {
    /**
     * Starts as null, the value meaning no name.
     */
    public String name = null;
}
