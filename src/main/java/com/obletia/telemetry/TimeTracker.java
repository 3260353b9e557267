/*
 * Tracks time in whole seconds per integer key, either timed live with start and stop or added
 * directly with add, and saves the totals as a JSON object. Only one key is timed at once. keyOf,
 * keyToText and parseKey let keys be normalized and shown scaled by multiplier, and read relies on
 * parseKey to undo keyToText.
 */
package com.obletia.telemetry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeTracker {
    private final HashMap<Integer, Long> durations = new HashMap<>();
    /**
     * Sets the scale between stored keys and their text. With multiplier 10, key 25 is written as
     * "2.5" and "2.5" is read back as 25; with 1, keys are written as plain integers.
     */
    protected int multiplier = 1;
    private long startTime = -1L;
    private int currentKey;

    /**
     * Milliseconds are rounded up to seconds on each call, with a floor of 1: add(k, 2500) adds 3
     * and add(k, 0) adds 1. Integer.MAX_VALUE keys are ignored.
     */
    public final void add(int key, long timeMillis) {
        if (this.isValidKey(key)) {
            key = this.keyOf(key);
            if (!this.durations.containsKey(key)) {
                this.durations.put(key, TrafficUtils.toSecondsCeil(timeMillis));
            } else {
                this.durations.put(key, this.durations.get(key) + TrafficUtils.toSecondsCeil(timeMillis));
            }

        }
    }

    /**
     * Keys are normalized by keyOf before comparing, so raw keys that map to the same value share
     * one total. An invalid key stops timing, and the key already running keeps its start time.
     */
    public final void start(int key) {
        if (!this.isValidKey(key)) {
            this.stop();
        } else {
            key = this.keyOf(key);
            if (this.isRunning()) {
                if (this.currentKey == key) {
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

    public boolean isValidKey(int key) {
        return key != Integer.MAX_VALUE;
    }

    public int keyOf(int key) {
        return key;
    }

    public String keyToText(int value) {
        return this.multiplier == 1 ? String.valueOf(value) : String.valueOf((float)value / this.multiplier);
    }

    public int parseKey(String name) {
        try {
            return this.multiplier == 1 ? Integer.parseInt(name) : (int)(Float.parseFloat(name) * this.multiplier);
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * The current key's live time is added only to the written value. Nothing is written while the
     * map is empty.
     */
    public final void writeTo(JSONObject json, String fieldName) throws JSONException {
        if (!this.durations.isEmpty() || this.isRunning()) {
            JSONObject entries = new JSONObject();
            Iterator<Map.Entry<Integer, Long>> iterator = this.durations.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry<Integer, Long> entry = iterator.next();
                Integer key = entry.getKey();
                Long time = entry.getValue();
                if (this.isRunning() && key == this.currentKey) {
                    time = time + this.elapsed();
                }

                String name = this.keyToText(key);
                String timeText = time.toString();
                if (name != null && !name.isEmpty()) {
                    entries.put(name, timeText);
                }
            }

            json.put(fieldName, entries);
        }
    }

    /**
     * Replaces all totals and leaves nothing running. Names that parseKey cannot read give
     * Integer.MAX_VALUE and are skipped.
     */
    public final void read(JSONObject json, String fieldName) {
        this.durations.clear();
        this.startTime = -1L;
        JSONObject entries = json.optJSONObject(fieldName);
        if (entries != null) {
            Iterator<String> iterator = entries.keys();

            while(iterator.hasNext()) {
                String name = iterator.next();
                int key = this.parseKey(name);
                long time = entries.optLong(name, 0L);
                if (this.isValidKey(key)) {
                    this.durations.put(key, time);
                }
            }

        }
    }
}
