/*
 * Holds one position fix: a validity flag, the source, a timestamp, coordinates, accuracy, speed,
 * bearing, altitude and a mock flag. It can be filled from an Android Location, from another
 * instance, from JSON or from a Parcel. Getters check validity first and return NaN, false or 0
 * for an invalid fix. Speed and azimuth also require a GPS source and a speed above 0.1 m/s. JSON
 * and Parcel storage both encode the source through SourceType.toInt/fromInt, so a null source
 * travels as -1 and comes back as null.
 */
package com.obletia.smartposition;

import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.obletia.smartposition.SmartPosition.SourceType;
import com.obletia.util.JsonUtils;
import com.obletia.util.TimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartLocation implements Parcelable {

    private boolean valid;
    private SmartPosition.SourceType source;
    private long timestamp;
    private double latitude;
    private double longitude;
    private double accuracy;
    /**
     * Set to -1 by invalidate, so a reset fix never counts as moving.
     */
    private double speed; // meters per second
    private double azimuth;
    private double altitude;
    private boolean mock;

    /**
     * Starts with the invalidate sentinels rather than Java zero defaults.
     */
    public SmartLocation() {
        invalidate();
    }

    /**
     * Passing null leaves Java defaults (valid false, source null, all numbers 0) instead of the
     * -1 sentinels that invalidate sets.
     */
    public SmartLocation(SmartLocation loc) {
        copyLocation(loc);
    }

    /**
     * The fix is marked valid and stamped with the current time, not with the Location's own time.
     */
    public SmartLocation(Location loc) {
        copyLocation(loc);
    }

    public SmartPosition.SourceType getSource() {
        return source;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getLatitude() {
        if (!isValid()) {
            return Double.NaN;
        }
        return latitude;
    }

    public double getLongitude() {
        if (!isValid()) {
            return Double.NaN;
        }
        return longitude;
    }

    public double getAccuracy() {
        if (!isValid()) {
            return Double.NaN;
        }
        return accuracy;
    }

    /**
     * Get device speed. If it is not moving then "0" value is returned; without a valid GPS location NaN is returned.
     * @return speed in meters per second
     */
    public double getSpeed() {
        if (!isValid()) {
            return Double.NaN;
        }

        // A non-GPS fix reports speed as NaN, while getAzimuth returns 0 for the same case.
        if (source != SmartPosition.SourceType.GPS) {
            return Double.NaN;
        }

        if (!isMoving()) {
            return 0;
        }

        return speed;
    }

    /**
     * Converts m/s to km/h by multiplying by 3600/1000, so 2.5 m/s gives 9 km/h; NaN passes
     * through unchanged.
     */
    public double getSpeedKMPH() {
        if (Double.isNaN(getSpeed())) {
            return Double.NaN;
        }
        return getSpeed() * 3600 / 1000;
    }

    /**
     * Get azimuth. If it is not moving or the source is not GPS then "0" value is returned; for an invalid location NaN is returned.
     * @return azimuth in degrees [0..360] clockwise relative to north
     */
    public double getAzimuth() {
        if (!isValid()) {
            return Double.NaN;
        }

        if (source != SmartPosition.SourceType.GPS) {
            return 0;
        }

        if (!isMoving()) {
            return 0;
        }

        return azimuth;
    }

    public double getAltitude() {
        if (!isValid()) {
            return Double.NaN;
        }
        return altitude;
    }

    public boolean isMock() {
        if (!isValid()) {
            return false;
        }
        return mock;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isMoving() {
        if (!isValid()) {
            return false;
        }

        // Speeds less than 0.1 m/s should be ignored
        final double MIN_SPEED = 0.1;

        // The comparison is strict, so exactly 0.1 m/s, or the -1 sentinel, counts as stopped.
        if (speed > MIN_SPEED) {
            return true;
        }
        return false;
    }

    /**
     * Accuracy, speed, azimuth, altitude and mock are left untouched, so on a freshly constructed
     * instance they keep their invalidate sentinels (for example accuracy -1).
     */
    public void setLocation(SmartPosition.SourceType src, double lat, double lon) {
        valid = true;
        source = src;
        latitude = lat;
        longitude = lon;
        setTimestampToNow();
    }

    public void setTimestamp(long ts) {
        timestamp = ts;
    }

    public void setTimestampToNow() {
        setTimestamp(TimeUtils.now());
    }

    public void setAccuracy(double acc) {
        accuracy = acc;
    }

    public void setSpeed(double spd) {
        speed = spd;
    }

    public void setAzimuth(double az) {
        azimuth = az;
    }

    public void setAltitude(double alt) {
        altitude = alt;
    }

    public void setIsMock(boolean mck) {
        mock = mck;
    }

    /**
     * Copies the raw fields whatever their validity, so NaN-gating still applies through the
     * getters of the copy.
     */
    public void copyLocation(SmartLocation loc) {
        if (loc == null) {
            return;
        }

        valid = loc.valid;
        source = loc.source;
        timestamp = loc.timestamp;
        latitude = loc.latitude;
        longitude = loc.longitude;
        accuracy = loc.accuracy;
        speed = loc.speed;
        azimuth = loc.azimuth;
        altitude = loc.altitude;
        mock = loc.mock;
    }

    public void copyLocation(Location loc) {
        // The timestamp is the moment of copying, so duration() measures the age since conversion.
        setTimestampToNow();

        valid = true;
        // Any provider name other than GPS or network leaves the source null, which makes getSpeed
        // NaN and getAzimuth 0.
        source = null;
        if (loc.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            source = SmartPosition.SourceType.GPS;
        }
        if (loc.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            source = SmartPosition.SourceType.NETWORK;
        }
        latitude = loc.getLatitude();
        longitude = loc.getLongitude();
        accuracy = loc.getAccuracy();
        speed = loc.getSpeed();
        azimuth = loc.getBearing();
        altitude = loc.getAltitude();
        mock = isSystemLocationMock(loc);
    }

    public static boolean isSystemLocationMock(Location loc) {
        // Location.isFromMockProvider exists only from API 18 (JELLY_BEAN_MR2), so older devices
        // always report a real fix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return loc.isFromMockProvider();
        }
        return false;
    }

    /**
     * Accuracy, speed and altitude use -1 as an "unknown" marker; the getters hide these values
     * behind the validity check.
     */
    public void invalidate() {
        valid = false;
        timestamp = 0;
        source = null;
        latitude = 0;
        longitude = 0;
        accuracy = -1;
        speed = -1;
        azimuth = 0;
        altitude = -1;
        mock = false;
    }

    /**
     * Returns the age in TimeUtils.now units. An invalid fix, or one stamped in the future, yields
     * Long.MAX_VALUE, so it compares as older than any real fix.
     */
    public long duration() {
        long now = TimeUtils.now();

        if (!isValid()) {
            return Long.MAX_VALUE;
        }

        long diff = now - timestamp;
        if (diff < 0) {
            return Long.MAX_VALUE;
        }

        return diff;
    }

    /**
     * Returns distance in meters.
     * @param loc other location
     * @return distance in meters
     */
    public double distance(SmartLocation loc) {
        // Only the argument's validity is checked; this instance's own stored coordinates are used
        // as they are.
        if (loc == null) {
            return Double.NaN;
        }
        if (!loc.isValid()) {
            return Double.NaN;
        }

        // Temporary Location objects with an empty provider name exist only to reuse
        // Location.distanceTo, whose float metre result is widened to double.
        Location me = new Location("");
        me.setLatitude(latitude);
        me.setLongitude(longitude);

        Location location = new Location("");
        location.setLatitude(loc.latitude);
        location.setLongitude(loc.longitude);

        double dist = me.distanceTo(location);
        return dist;
    }

    public void fromJSON(JSONObject json) {
        if (json == null) {
            return;
        }

        // Resetting first makes any missing keys fall back to the sentinels. For example,
        // {"valid":true,"lat":1.5} yields lon 0, acc -1, speed -1, and a null source, because no
        // constant has code -1.
        invalidate();
        valid = json.optBoolean("valid", false);
        if (valid) {
            source = SourceType.fromInt(json.optInt("source", -1));
            timestamp = json.optLong("time", 0);
            latitude = json.optDouble("lat", latitude);
            longitude = json.optDouble("lon", longitude);
            accuracy = json.optDouble("acc", accuracy);
            speed = json.optDouble("speed", speed);
            azimuth = json.optDouble("az", azimuth);
            altitude = json.optDouble("alt", altitude);
            mock = json.optBoolean("mock", mock);
        }
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "valid", valid);

        // An invalid fix serialises as just {"valid":false}; the key names must match those read
        // by fromJSON.
        if (valid) {
            JsonUtils.put(json, "source", SourceType.toInt(source));
            JsonUtils.put(json, "time", timestamp);
            JsonUtils.put(json, "lat", latitude);
            JsonUtils.put(json, "lon", longitude);
            JsonUtils.put(json, "acc", accuracy);
            JsonUtils.put(json, "speed", speed);
            JsonUtils.put(json, "az", azimuth);
            JsonUtils.put(json, "alt", altitude);
            JsonUtils.put(json, "mock", mock);
        }

        return json;
    }

    /**
     * Reads must follow writeToParcel's order and types exactly; reordering either side shifts
     * every later field.
     */
    public static final Parcelable.Creator<SmartLocation> CREATOR = new Parcelable.Creator<SmartLocation>() {
        public SmartLocation createFromParcel(Parcel parcel) {
            SmartLocation loc = new SmartLocation();
            loc.valid =           parcel.readInt() != 0;
            loc.source =          SourceType.fromInt(parcel.readInt());
            loc.timestamp =       parcel.readLong();
            loc.latitude =        parcel.readDouble();
            loc.longitude =       parcel.readDouble();
            loc.accuracy =        parcel.readDouble();
            loc.speed =           parcel.readDouble();
            loc.azimuth =         parcel.readDouble();
            loc.altitude =        parcel.readDouble();
            loc.mock =            parcel.readInt() != 0;
            return loc;
        }

        public SmartLocation[] newArray(int size) {
            return new SmartLocation[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flag mask is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Booleans are stored as int 1/0, and the reader treats any nonzero value as true.
        parcel.writeInt(valid ? 1 : 0);
        parcel.writeInt(SourceType.toInt(source));
        parcel.writeLong(timestamp);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeDouble(accuracy);
        parcel.writeDouble(speed);
        parcel.writeDouble(azimuth);
        parcel.writeDouble(altitude);
        parcel.writeInt(mock ? 1 : 0);
    }

    public String toString() {
        return getClass().getSimpleName() + "[" +
                "valid=" + valid +
                ", source=" + source +
                ", ts=" + timestamp +
                ", lat=" + latitude +
                ", lon=" + longitude +
                ", acc=" + accuracy +
                ", speed=" + speed +
                ", az=" + azimuth +
                ", alt=" + altitude +
                ", mock=" + mock +
                "]";
    }
}
