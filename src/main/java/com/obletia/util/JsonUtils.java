/*
 * Thin wrappers around org.json: put, parse and toJsonString pass straight through to JSONObject,
 * so their exceptions and formatting are the library's own. EMPTY_JSON is the text of an empty
 * object.
 */
package com.obletia.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers shared by the persisted state and the reports.
 */
public final class JsonUtils {

    public static final String EMPTY_JSON = "{}";

    public static void put(JSONObject json, String key, Object value) throws JSONException {
        json.put(key, value);
    }

    public static JSONObject parse(String text) throws JSONException {
        return new JSONObject(text);
    }

    public static String toJsonString(JSONObject json) {
        return json.toString();
    }
}
