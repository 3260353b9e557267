/*
 * Carries a feedback cause and its double value across a Parcel. The cause's int code is written
 * first and then the value, and createFromParcel reads them back in that same order.
 */
package com.obletia.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A client's own measurement (ping time, download or upload figure) sent with command 202.
 */
public final class ObletiaMeasurement implements Parcelable {

    private final Obletia.FeedbackCause cause;
    private final double value;

    public ObletiaMeasurement(Obletia.FeedbackCause cause, double value) {
        this.cause = cause;
        this.value = value;
    }

    public final Obletia.FeedbackCause getCause() {
        return cause;
    }

    public final double getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(cause.toInt());
        // Written after the cause's code, because createFromParcel reads the int before the
        // double; changing one order without the other would garble both fields.
        out.writeDouble(value);
    }

    public static final Creator<ObletiaMeasurement> CREATOR = new Creator<ObletiaMeasurement>() {
        @Override
        public ObletiaMeasurement createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so readInt runs before readDouble and
            // matches the write order. A code with no cause gives a null cause.
            return new ObletiaMeasurement(Obletia.FeedbackCause.fromInt(in.readInt()), in.readDouble());
        }

        @Override
        public ObletiaMeasurement[] newArray(int size) {
            return new ObletiaMeasurement[size];
        }
    };

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[cause=" + cause + ", value=" + value + "]";
    }
}
