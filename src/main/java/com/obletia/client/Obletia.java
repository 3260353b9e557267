package com.obletia.client;

/**
 * What a client of the service names in its feedback and measurement messages.
 */
public final class Obletia {

    public enum FeedbackCause {
        /**
         * These codes travel in parcels, so changing one breaks peers that send the old value.
         */
        CALL_NO_ACCESS(0),
        CALL_DROPPED(1),
        CALL_BAD_QUALITY(2),
        MEAS_PING_TIME(3),
        MEAS_DOWNLOAD(4),
        MEAS_UPLOAD(5);

        private final int value;

        FeedbackCause(int value) {
            this.value = value;
        }

        public final int toInt() {
            return value;
        }

        /** Returns the cause with the given code, or null if none matches. */
        public static FeedbackCause fromInt(int value) {
            for (FeedbackCause cause : values()) {
                if (cause.value == value) {
                    return cause;
                }
            }
            // Callers must handle null, since an unknown code from a parcel ends up here.
            return null;
        }
    }
}
