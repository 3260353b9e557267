/*
 * Tracks time in whole seconds per string key, timing one key at a time. start switches timing to
 * a key and credits the previous key through stop. writeTo reports the stored totals plus the live
 * portion for the current key, and read replaces all totals and leaves nothing running. A null key
 * is recorded under the text "null".
 */
package com.obletia.telemetry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StringTimeTracker {
    /**
     * Totals are in seconds, and a key appears here as soon as start is called for it.
     */
    private final HashMap<String, Long> durations = new HashMap<>();
    private long startTime = -1L;
    private String currentKey = "null";

    public StringTimeTracker() {
    }

    /**
     * An empty key only stops the current timing, while null is valid and becomes "null".
     * Restarting the key that is already running returns early, so its start time is kept; a
     * different key first stops the old one. Example: start("a") and then start("b") 2.4 seconds
     * later credits 3 seconds to "a".
     */
    public final void start(String key) {
        if (!isValidKey(key)) {
            this.stop();
        } else {
            key = String.valueOf(key);
            if (this.isRunning()) {
                if (this.currentKey.equals(key)) {
                    return;
                }

                this.stop();
            }

            if (!this.durations.containsKey(key)) {
                this.durations.put(key, 0L);
            }

            this.currentKey = key;
            this.startTime = TrafficUtils.now();
        }
    }

    public final void stop() {
        if (this.isRunning()) {
            // Each stopped run adds at least 1 second, because toSecondsCeil never returns less.
            this.durations.put(this.currentKey, this.durations.get(this.currentKey) + this.elapsed());
        }

        this.startTime = -1L;
    }

    private boolean isRunning() {
        return this.startTime > 0L;
    }

    private long elapsed() {
        return this.isRunning() ? TrafficUtils.toSecondsCeil(TrafficUtils.now() - this.startTime) : 0L;
    }

    private static boolean isValidKey(String key) {
        return key == null || !key.isEmpty();
    }

    public final void writeTo(JSONObject json, String fieldName) throws JSONException {
        if (!this.durations.isEmpty() || this.isRunning()) {
            JSONObject entries = new JSONObject();
            Iterator<Map.Entry<String, Long>> iterator = this.durations.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry<String, Long> entry = iterator.next();
                String key = entry.getKey();
                Long time = entry.getValue();
                // The live time is added only to the written value; the stored total is unchanged.
                if (this.isRunning() && this.currentKey.equals(key)) {
                    time = time + this.elapsed();
                }

                key = String.valueOf(key);
                String timeText = time.toString();
                if (key != null && !key.isEmpty()) {
                    entries.put(key, timeText);
                }
            }

            json.put(fieldName, entries);
        }
    }

    public final void read(JSONObject json, String fieldName) {
        this.durations.clear();
        this.startTime = -1L;
        JSONObject entries = json.optJSONObject(fieldName);
        if (entries != null) {
            Iterator<String> iterator = entries.keys();

            while(iterator.hasNext()) {
                String name = iterator.next();
                String key = name;
                // Restores the "null" text, in any letter case, as the "null" key that start(null)
                // records under.
                if (name.equalsIgnoreCase("null")) {
                    key = "null";
                }

                long time = entries.optLong(name, 0L);
                if (isValidKey(key)) {
                    this.durations.put(key, time);
                }
            }

        }
    }
}
