/*
 * Carries one feedback cause across a Parcel as its int code, so it can pass between the service
 * and a client. createFromParcel maps the code back through fromInt.
 */
package com.obletia.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A feedback cause, as the service sends it to its listeners (201) and takes it from a client.
 */
public final class ObletiaFeedback implements Parcelable {

    private final Obletia.FeedbackCause cause;

    public ObletiaFeedback(Obletia.FeedbackCause cause) {
        this.cause = cause;
    }

    public final Obletia.FeedbackCause getCause() {
        return cause;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The parcel holds only the cause's code, one int.
        out.writeInt(cause.toInt());
    }

    public static final Creator<ObletiaFeedback> CREATOR = new Creator<ObletiaFeedback>() {
        @Override
        public ObletiaFeedback createFromParcel(Parcel in) {
            // A code that matches no cause comes back through fromInt as null, so an unknown code
            // 9 yields a feedback whose getCause is null.
            return new ObletiaFeedback(Obletia.FeedbackCause.fromInt(in.readInt()));
        }

        @Override
        public ObletiaFeedback[] newArray(int size) {
            return new ObletiaFeedback[size];
        }
    };

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[cause=" + cause + "]";
    }
}
