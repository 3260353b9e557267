/*
 * Holds an optional integer, with null meaning unset, and saves it as text in a JSON field only
 * when set. valueToText and parseValue convert the value in each direction.
 */
package com.obletia.telemetry;

import org.json.JSONException;
import org.json.JSONObject;

public class NullableIntField {
    public Integer value;

    public NullableIntField() {
        this.value = null;
    }

    /**
     * Integer.MAX_VALUE is ignored, so passing it leaves any earlier value in place.
     */
    public final void setValue(int newValue) {
        if (newValue != Integer.MAX_VALUE) {
            this.value = newValue;
        }
    }

    public String valueToText(int value) {
        return String.valueOf(value);
    }

    public int parseValue(String text) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            // Unparsable text yields Integer.MAX_VALUE, which read stores directly since it
            // bypasses setValue.
            return Integer.MAX_VALUE;
        }
    }

    public final boolean isEmpty() {
        return this.value == null;
    }

    public final void writeTo(JSONObject json, String fieldName) throws JSONException {
        if (!this.isEmpty()) {
            json.put(fieldName, this.valueToText(this.value));
        }
    }

    /**
     * Clears the value first, so an absent or null field leaves it unset.
     */
    public final void read(JSONObject json, String fieldName) {
        this.value = null;
        if (!json.isNull(fieldName)) {
            this.value = this.parseValue(json.optString(fieldName));
        }
    }
}
