/*
 * Groups the enums for location source, mode and state, each carrying an explicit int code for
 * storage. Every enum has static toInt/fromInt converters: toInt maps null to -1, and fromInt
 * returns null for an unknown code. Because no constant uses -1, a null value survives a round
 * trip.
 */
package com.obletia.smartposition;

public final class SmartPosition {

    public enum SourceType {
        NETWORK(0),
        GPS(1);

        private final int value;

        SourceType(int value) {
            this.value = value;
        }

        public static int toInt(SourceType obj) {
            if (obj != null) {
                return obj.value;
            }
            return -1;
        }

        /**
         * Linear scan over values(); for example, fromInt(1) gives GPS, while fromInt(5) or
         * fromInt(-1) gives null.
         */
        public static SourceType fromInt(int arg) {
            for (SourceType obj : SourceType.values()) {
                if (obj.value == arg) {
                    return obj;
                }
            }
            return null;
        }
    }

    public enum Mode {
        HIGH_ACCURACY(0),
        BALANCED(1),
        LOW_POWER(2),
        PASSIVE(3);

        /**
         * Exposed as a public field, unlike SourceType's private value.
         */
        public final int mValue;

        Mode(int value) {
            mValue = value;
        }

        public static int toInt(Mode obj) {
            if (obj != null) {
                return obj.mValue;
            }
            return -1;
        }

        public static Mode fromInt(int arg) {
            for (Mode obj : Mode.values()) {
                if (obj.mValue == arg) {
                    return obj;
                }
            }
            return null;
        }
    }

    /**
     * Codes must stay distinct, because fromInt returns the first constant whose code matches.
     */
    public enum State {
        OFF(0),
        WAIT_SOURCE(1),
        GPS(2),
        GPS_FIXED(3),
        GPS_SEARCH_ACTIVE(4),
        GPS_SEARCH_PASSIVE(5),
        NETWORK(6),
        PASSIVE(7);

        public final int mValue;

        State(int value) {
            mValue = value;
        }

        public static int toInt(State obj) {
            if (obj != null) {
                return obj.mValue;
            }
            return -1;
        }

        public static State fromInt(int arg) {
            for (State obj : State.values()) {
                if (obj.mValue == arg) {
                    return obj;
                }
            }
            return null;
        }
    }
}
