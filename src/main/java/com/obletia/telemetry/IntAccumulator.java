/*
 * Sums integers and saves the sum as a string in a JSON field, using Integer.MAX_VALUE to mean no
 * value yet, so an accumulator that never received a value writes nothing.
 */
package com.obletia.telemetry;

import org.json.JSONException;
import org.json.JSONObject;

public class IntAccumulator {
    private int value = Integer.MAX_VALUE;

    public IntAccumulator() {
    }

    public final void add(int value) {
        if (this.isValidValue(value)) {
            // The first valid value replaces the sentinel instead of being added to it, so add(5)
            // then add(3) gives 8.
            this.value = this.isUnset() ? value : this.value + value;
        }
    }

    public boolean isValidValue(int value) {
        return value != Integer.MAX_VALUE;
    }

    private boolean isUnset() {
        return this.value == Integer.MAX_VALUE;
    }

    private static int parseValue(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    public final void writeTo(JSONObject json, String fieldName) throws JSONException {
        if (!this.isUnset()) {
            json.put(fieldName, String.valueOf(this.value));
        }
    }

    /**
     * An absent or null field leaves the current value untouched instead of resetting it.
     */
    public final void read(JSONObject json, String fieldName) {
        if (!json.isNull(fieldName)) {
            this.value = parseValue(json.optString(fieldName));
        }
    }
}
