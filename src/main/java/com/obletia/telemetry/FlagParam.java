package com.obletia.telemetry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A yes/no parameter of a report or a cell record.
 */
public class FlagParam {
    public boolean value = false;

    public final void writeTo(JSONObject json, String fieldName) throws JSONException {
        json.put(fieldName, value);
    }

    public final void read(JSONObject json, String fieldName) {
        // A missing field reads as false.
        value = json.optBoolean(fieldName);
    }
}
