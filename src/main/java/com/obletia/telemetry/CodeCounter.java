/*
 * Counts occurrences of integer codes and saves them as a JSON object under a given field. writeTo
 * names each code with codeToText, and read turns names back into codes with parseCode, so those
 * two must stay inverse. Integer.MAX_VALUE marks the invalid code and is never counted or loaded.
 */
package com.obletia.telemetry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeCounter {
    private final HashMap<Integer, Integer> counts = new HashMap<>();

    /**
     * Example: increment(404) twice and increment(200) once leave {404=2, 200=1}, while
     * increment(Integer.MAX_VALUE) changes nothing.
     */
    public final void increment(int code) {
        if (isValidCode(code)) {
            if (!this.counts.containsKey(code)) {
                this.counts.put(code, 1);
            } else {
                this.counts.put(code, this.counts.get(code) + 1);
            }

        }
    }

    private static boolean isValidCode(int code) {
        return code != Integer.MAX_VALUE;
    }

    public String codeToText(int code) {
        return String.valueOf(code);
    }

    public int parseCode(String name) {
        try {
            return Integer.parseInt(name);
        } catch (Exception e) {
            // Any unparsable name maps to the invalid code so read skips it.
            return Integer.MAX_VALUE;
        }
    }

    /**
     * When nothing has been counted, the field is left out rather than written as an empty object,
     * and codes whose name comes out null or empty are dropped.
     */
    public final void writeTo(JSONObject json, String fieldName) throws JSONException {
        if (!this.counts.isEmpty()) {
            JSONObject entries = new JSONObject();
            Iterator<Map.Entry<Integer, Integer>> iterator = this.counts.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry<Integer, Integer> entry = iterator.next();
                Integer code = entry.getKey();
                Integer count = entry.getValue();
                String name = this.codeToText(code);
                String countText = count.toString();
                if (name != null && !name.isEmpty()) {
                    // Counts are written as strings; read reads them back with optInt, which
                    // accepts numeric strings.
                    entries.put(name, countText);
                }
            }

            json.put(fieldName, entries);
        }
    }

    /**
     * Clears the map first, so loaded counts replace earlier ones rather than adding to them. A
     * missing field leaves the counter empty, and a non-numeric count loads as 0.
     */
    public final void read(JSONObject json, String fieldName) {
        this.counts.clear();
        JSONObject entries = json.optJSONObject(fieldName);
        if (entries != null) {
            Iterator<String> iterator = entries.keys();

            while(iterator.hasNext()) {
                String name = iterator.next();
                int code = this.parseCode(name);
                int count = entries.optInt(name, 0);
                if (isValidCode(code)) {
                    this.counts.put(code, count);
                }
            }

        }
    }
}
