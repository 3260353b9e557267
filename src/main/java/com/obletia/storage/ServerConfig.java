package com.obletia.storage;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import timber.log.Timber;

/**
 * Settings of the measurement: the server's base URLs, tried in turn, come from the host app's
 * manifest meta-data SERVER_URLS (comma-separated); without it nothing is uploaded or fetched.
 */
public final class ServerConfig {
    public static final String SERVER_URLS = "com.obletia.SERVER_URLS";

    public final String[] serverUrls;
    public int[][] speedTable;
    public long pushPeriodMillis;
    public int reconnectTimeoutMillis;
    public int readWriteTimeoutMillis;
    /** Upload retry period without a profile: ten minutes. */
    public long defaultTimeout = 600000L;
    /** Fixes less accurate than this, in metres, are dropped. */
    public float maxAccuracy = 100f;
    /** Moving this far, in metres, from the reference point leaves the report's area. */
    public float maxDistance = 1000f;

    public ServerConfig(Context context) {
        String urls = null;
        try {
            final Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (meta != null) {
                urls = meta.getString(SERVER_URLS);
            }
        } catch (Exception e) {
            Timber.e("Exception: %s", e.getMessage());
        }
        // A missing or empty value gives no URLs. split keeps spaces and drops trailing empty
        // entries, so "a, b," gives "a" and " b".
        serverUrls = urls == null || urls.isEmpty() ? new String[0] : urls.split(",");
    }
}
