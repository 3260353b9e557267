package com.obletia.storage;

import android.os.Handler;

import com.obletia.util.ConnectionFallback;
import com.obletia.util.HttpUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

/**
 * One upload of stored records, as a JSON array, to the server's /upload. Building it starts the
 * upload on a thread of its own; onSuccess or onFailure then runs on the looper that built it.
 */
public abstract class RecordUploader {
    final ArrayList<MeasureRecord> records;

    public RecordUploader(final ServerConfig config, final ArrayList<MeasureRecord> records) {
        this.records = records;
        final StringBuilder body = new StringBuilder("[");
        for (final MeasureRecord record : records) {
            // Commas go only between records, and each JSON text is added as stored. For example,
            // two records give "[a,b]" and none gives "[]".
            body.append(body.length() > 1 ? "," : "").append(record.json);
        }
        body.append("]");
        // Bound to the looper of the building thread, which must have one. The result is posted
        // back to it.
        final Handler handler = new Handler();
        new Thread() {
            @Override
            public void run() {
                // Any status-200 answer counts as sent, and its body is ignored.
                final boolean sent = request(config, "/upload", "POST", body.toString()) != null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (sent) {
                            onSuccess();
                        } else {
                            onFailure();
                        }
                    }
                });
            }
        }.start();
    }

    abstract void onSuccess();

    abstract void onFailure();

    /**
     * Sends the request to each server address in turn and returns the body of the first answer
     * with status 200, or null when none gives one.
     */
    static String request(ServerConfig config, String path, String method, String content) {
        final ConnectionFallback fallback = new ConnectionFallback();
        fallback.setUrls(config.serverUrls, path);
        final HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        while (fallback.connectNext()) {
            try {
                final HttpURLConnection connection = (HttpURLConnection) fallback.connection;
                // Both timeouts come from config, so each address can take up to their sum before
                // the next one is tried.
                final String response = HttpUtil.sendRequest(connection, config.reconnectTimeoutMillis,
                        config.readWriteTimeoutMillis, method, headers, content);
                // Any other status or an exception moves on to the next address.
                if (connection.getResponseCode() == 200) {
                    return response;
                }
            } catch (Exception e) {
                Timber.e("Exception: %s", e.getMessage());
            }
        }
        return null;
    }
}
