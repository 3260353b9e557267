/*
 * Holds the server's measurement profile and refreshes it on a 60-second ticker while started is
 * true. Each tick that finds started set fetches /profile on a new thread through
 * RecordUploader.request and posts the body back to the looper that ran the tick. onFetched then
 * stores the version and text, applies them, calls onProfileUpdated and rearms the ticker, so the
 * chain continues once the ticker is started from outside. A failed fetch keeps the old profile
 * but still rearms. Once started is false, the chain ends at the next tick or answer.
 */
package com.obletia.storage;

import android.content.Context;
import android.os.Handler;

import com.obletia.util.CountdownTimer;
import com.obletia.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;

import timber.log.Timber;

/**
 * The measurement profile of the server. While started, its ticker fetches /profile; a fetched
 * profile is applied and onProfileUpdated runs. The profile is a JSON object: "version",
 * "flush_period" and "min_interval" in milliseconds, and "disabled_keys", the report keys to
 * leave out.
 */
public abstract class RemoteProfile {
    public String version = "";
    public String profile = JsonUtils.EMPTY_JSON;
    public boolean started = false;
    public long flushPeriod;
    /** Active time allowed on battery; negative while no profile sets it. */
    public long minInterval = -1L;
    public final HashSet<String> disabledKeys = new HashSet<>();
    public final CountdownTimer ticker;
    private final ServerConfig config;

    public RemoteProfile(Context context, final ServerConfig config) {
        this.config = config;
        // Until a profile is applied, the flush period is the config's default.
        this.flushPeriod = config.defaultTimeout;
        this.ticker = new CountdownTimer(60000L) {
            @Override
            public final void onFinish() {
                if (started) {
                    fetch();
                }
            }
        };
    }

    public abstract void onProfileUpdated();

    public final boolean hasProfile() {
        // version stays empty until a fetched body yields one, so hasProfile is false at start.
        return !version.isEmpty();
    }

    public final void applyProfile(String text) {
        try {
            final JSONObject json = JsonUtils.parse(text);
            // Missing keys fall back: flush_period to defaultTimeout and min_interval to -1. A
            // text that fails to parse throws before any field changes.
            flushPeriod = json.optLong("flush_period", config.defaultTimeout);
            minInterval = json.optLong("min_interval", -1L);
            // Cleared before refilling, so keys that a newer profile drops are no longer left out.
            disabledKeys.clear();
            final JSONArray keys = json.optJSONArray("disabled_keys");
            for (int i = 0; keys != null && i < keys.length(); i++) {
                disabledKeys.add(keys.optString(i));
            }
        } catch (Exception e) {
            Timber.e("Exception: %s", e.getMessage());
        }
    }

    private void fetch() {
        // Built on the ticker's thread, so onFetched runs back on that looper.
        final Handler handler = new Handler();
        new Thread() {
            @Override
            public void run() {
                final String body = RecordUploader.request(config, "/profile", "GET", null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFetched(body);
                    }
                });
            }
        }.start();
    }

    private void onFetched(String body) {
        // If stopped while the request was pending, the answer is dropped and the ticker is not
        // rearmed.
        if (!started) {
            return;
        }
        if (body != null) {
            try {
                // If the body fails to parse, version and profile keep their previous values.
                version = JsonUtils.parse(body).optString("version", "");
                profile = body;
                applyProfile(profile);
                onProfileUpdated();
            } catch (Exception e) {
                Timber.e("Exception: %s", e.getMessage());
            }
        }
        // Rearms for the next 60 seconds whether or not the fetch brought a profile.
        ticker.start();
    }
}
