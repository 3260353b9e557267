package com.obletia.smartposition.tracking;

import android.location.Location;

import com.obletia.smartposition.SmartLocation;
import com.obletia.smartposition.SmartPosition;
import com.obletia.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks and averages location.
 */
public final class LocationAverager {

    private final int MAX_SAMPLE_COUNT = 20;

    // Source type
    private final SmartPosition.SourceType sourceType;

    // Stay limit
    public int stayLimit = 0;

    // Average location
    public final SmartLocation average = new SmartLocation();

    // Latest collected samples (newer samples at lower indexes)
    private final SmartLocation[] samples;
    // Number of valid samples
    private int sampleCount;

    // Active state: samples are being averaged
    private boolean active = false;

    // Flags
    private boolean changed = false;

    public LocationAverager(final SmartPosition.SourceType sourceType) {
        this.sourceType = sourceType;

        sampleCount = 0;
        samples = new SmartLocation[MAX_SAMPLE_COUNT];
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Public accessors
    //////////////////////////////////////////////////////////////////////////////////////////////

    public final boolean isStable() {
        return average.isValid() && !active;
    }

    /**
     * Remaining stay time, at least 1000 ms, or Long.MAX_VALUE unless stable.
     */
    public final long getTimeToReviewMs() {
        long result = Long.MAX_VALUE;

        if (isStable()) {
            final long dt = Math.max(0, average.duration());
            result = Math.max(1000, (stayLimit - dt));
        }

        return result;
    }

    // Returns the changed flag and clears it
    public final boolean isChanged() {
        final boolean wasChanged = changed;
        changed = false;
        return wasChanged;
    }

    /**
     * On becoming inactive the average's timestamp restarts, so the stay limit counts from when
     * movement stopped.
     */
    public final void setActive(final boolean moving) {
        if (active != moving) {
            active = moving;
            if (!active && average.isValid()) {
                average.setTimestampToNow();
            }
            updateIfStable();
        }
    }

    public final void updateIfStable() {
        if (!isStable()) {
            return;
        }

        filterSamples();
    }

    public final void resetAverage() {
        // Reset stored average
        average.invalidate();
        dropSamples(samples.length);
        changed = true;
    }

    /**
     * Invalid samples are not stored, but filtering still runs.
     */
    public final void addSample(final Location rawLocation) {
        // If found new input sample, add to the array...
        final SmartLocation sample = new SmartLocation(rawLocation);
        if (sample.isValid()) {
            // Shift samples earlier (oldest sample will be dropped)
            for (int i = sampleCount - 1; i >= 0; --i) {
                if (i != samples.length - 1) {
                    samples[i + 1] = samples[i];
                }
            }
            // Place newest sample into array
            samples[0] = sample;
            if (sampleCount < samples.length) {
                ++sampleCount;
            }
        }
        filterSamples();
    }

    /**
     * Drops the oldest count samples, then also trims any invalidated ones from the tail. Dropped
     * samples are invalidated in place, so they must not still be in use elsewhere.
     */
    private void dropSamples(final int count) {
        for (int i = 0; i < count; ++i) {
            if (sampleCount > 0) {
                samples[sampleCount - 1].invalidate();
                --sampleCount;
            }
        }
        // Purge invalidated samples
        while (sampleCount > 0 && !samples[sampleCount - 1].isValid()) {
            --sampleCount;
        }
    }

    private void filterSamples() {
        // If active - just average samples
        if (active) {
            // Drop old samples
            for (int i = sampleCount - 1; i >= 0; --i) {
                // Samples are scanned oldest first and dropping stops at the first one within the
                // stay limit.
                long durationMs = samples[i].duration();
                if (durationMs > stayLimit) {
                    dropSamples(1);
                } else {
                    break;
                }
            }

            // Update average
            computeAverage();

            // Skipping samples according to accuracy
            SmartLocation latest = samples[0];
            // Older samples are removed until the newest lies within the combined accuracy radius
            // of the average; at least one sample is always kept.
            while (sampleCount > 1 && average.isValid() && latest.isValid()) {
                double distanceM = average.distance(latest);
                double distanceLimitM = average.getAccuracy() + latest.getAccuracy();
                // If the latest sample lies outside the combined accuracy
                if (distanceM > distanceLimitM) {
                    dropSamples(1);
                    computeAverage();
                } else {
                    break;
                }
            }

            // Skipping samples according to change limit
            while (sampleCount > 1 && average.isValid() && latest.isValid()) {
                double deltaM = average.distance(latest);
                // A stricter test: the gap must be within half the larger accuracy, e.g.
                // accuracies 10 and 20 allow 10 m.
                double deltaLimitM = 0.5 * Math.max(average.getAccuracy(), latest.getAccuracy());

                if (deltaM > deltaLimitM) {
                    dropSamples(1);
                    computeAverage();
                } else {
                    break;
                }
            }
        }
        // Nope, not active
        else {
            // If have valid location, but exceeding stay limit - reset
            if (average.isValid()) {
                // A stationary average older than stayLimit is discarded.
                if (average.duration() > stayLimit) {
                    resetAverage();
                }
                // Else, adjust for being stationary
                else {
                    average.setSpeed(0);
                    average.setAzimuth(average.getAzimuth());
                    changed = true;
                }
            }
        }
    }

    private void computeAverage() {
        // If no samples to consider - exit
        if (sampleCount == 0) {
            return;
        }

        double sumLatWeighted = 0;
        double sumLonWeighted = 0;
        double sumAccuracyWeighted = 0;
        double sumAltitudeWeighted = 0;
        boolean mock = false;

        // Average latitude, longitude, accuracy and altitude, weighted by inverse accuracy
        double sumWeights = 0;
        for (int i = 0; i < sampleCount; ++i) {
            // Skip invalid samples
            if (!samples[i].isValid()) {
                continue;
            }

            // Accuracy is clamped to 1 so the weight never exceeds 1 and never divides by zero.
            // For example, accuracies 5 and 20 give weights 0.2 and 0.05.
            final double weight =
                    1.0 / Math.max(samples[i].getAccuracy(), 1.0);

            sumLatWeighted += weight * samples[i].getLatitude();
            sumLonWeighted += weight * samples[i].getLongitude();

            sumAccuracyWeighted += weight * samples[i].getAccuracy();
            sumAltitudeWeighted += weight * samples[i].getAltitude();

            // If any of the samples are mocked - assign mock to average
            mock = mock || samples[i].isMock();

            sumWeights += weight;
        }

        // If sum of weights is valid
        if (sumWeights != 0) {
            final double aveLatitude = sumLatWeighted / sumWeights;
            final double aveLongitude = sumLonWeighted / sumWeights;
            final double aveAccuracy = sumAccuracyWeighted / sumWeights;
            final double aveAltitude = sumAltitudeWeighted / sumWeights;

            // Take most recent speed and azimuth
            final double speed = samples[0].getSpeed();
            final double azimuth = samples[0].getAzimuth();

            // Set average
            average.setLocation(sourceType, aveLatitude, aveLongitude);
            average.setAccuracy(aveAccuracy);
            average.setSpeed(speed);
            average.setAzimuth(azimuth);
            average.setAltitude(aveAltitude);
            average.setIsMock(mock);
        }
        // Set even when no valid sample contributed and the average is unchanged.
        changed = true;
    }

    public final boolean isValid() {
        return (average != null) && average.isValid();
    }

    @Override
    public final String toString() {
        final String result =
                this.getClass().getSimpleName()
                        + "[valid=" + isValid()
                        + ", active=" + active
                        + ", changed=" + changed
                        + ", samples=" + sampleCount
                        + ", time_to_review=" + getTimeToReviewMs()
                        + "]";
        return result;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // JSON
    //////////////////////////////////////////////////////////////////////////////////////////////

    public final void fromJSON(final JSONObject json) {
        // Handle null json
        if (json == null) {
            return;
        }

        // Drop stored average/samples
        resetAverage();

        // Set changed
        changed = true;

        // Clear flags
        active = false;

        // Parse averaged location
        final JSONObject averageJson = json.optJSONObject("ave");
        average.fromJSON(averageJson);

        // Reset samples (keep just a copy of the average)
        samples[0] = new SmartLocation(average);
        sampleCount = average.isValid() ? 1 : 0;
    }

    public final JSONObject toJSON() throws JSONException {
        final JSONObject json = new JSONObject();
        JsonUtils.put(json, "ave", average.toJSON());
        return json;
    }
}
