package com.obletia.call;

/**
 * Call event types, each with a numeric code.
 */
public final class CallEvents {

    public enum Event {
        START(0),
        END(1),
        HO_OUT(2),
        HO_IN(3),
        HO_IRAT_OUT(4),
        HO_IRAT_IN(5),
        HO_IRAT_PINGPONG(6),
        HO_SRVCC_OUT(7),
        HO_SRVCC_IN(8),
        HO_HIGH_RATE(9),
        /**
         * Codes are grouped in bands: 0–9 for normal events, 50 for quality, 100 and up for
         * failures.
         */
        BAD_QUAL(50),
        FAILURE_ABNORMALLY_SHORT(100),
        FAILURE_DROP(101),
        FAILURE_DROP_HO(102),
        FAILURE_DROP_HO_IRAT(103),
        FAILURE_DROP_HO_SRVCC(104),
        FAILURE_DROP_HO_SRVCC_RADIO(105);

        public final int code;
        Event(int code) { this.code = code; }

        /** Returns the event with the given code, or null if none matches. */
        public static Event fromCode(int code) {
            // Linear scan over all values; callers must handle the null for unknown codes.
            for (Event event : values()) if (event.code == code) return event;
            return null;
        }
    }
}
