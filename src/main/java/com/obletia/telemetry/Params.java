/*
 * Groups the concrete tracker types used by CellRecord and WifiInfo; each is a small subclass of a
 * base tracker that adds one conversion rule. Most override key binning (keyOf), mapping between
 * keys and text, or validity checks. Some add an update method that turns a raw reading into a
 * start, stop or increment call. Every parse method shown returns Integer.MAX_VALUE for text it
 * does not recognise. Every text method falls back to "?" except ChannelWidthParam, which uses
 * "UNKNOWN". Plmn is the one plain value holder.
 */
package com.obletia.telemetry;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.obletia.client.Obletia;
import com.obletia.client.ObletiaMeasurement;
import com.obletia.call.CallEvents.Event;
import com.obletia.smartposition.SmartLocation;
import com.obletia.smartposition.SmartPosition;

public final class Params {

    public static final class PlainIntParam extends TimeTracker {
        public PlainIntParam(){
        }

        /**
         * Sets the inherited multiplier to 10; the no-argument form leaves it at whatever the base
         * class sets.
         */
        public PlainIntParam(byte N){
            multiplier = 10;
        }
    }

    public static final class NetOperatorParam extends NetworkOperator {

    }

    public static final class CellIntParam extends NullableIntField {

    }

    /**
     * Keeps the country and network codes as strings, so leading zeros survive; both are null
     * until set.
     */
    public static final class Plmn  {
        String mcc;
        String mnc;

        /**
         * Splits a combined code after the third character, e.g. "12345" gives mcc "123" and mnc
         * "45". A null code, or one shorter than three characters, makes substring throw, and
         * clear() then nulls both parts. Exactly three characters leaves mnc empty, which isValid
         * rejects.
         */
        public final void setFromCode(final String code) {
            try {
                mcc = code.substring(0, 3);
                mnc = code.substring(3);
            }
            catch (Exception e){
                clear();
            }
        }

        public final void set(final String mcc, final String mnc) {
            this.mcc = mcc;
            this.mnc = mnc;
        }

        public final void copyFrom(final Plmn other) {
            mcc = other.mcc;
            mnc = other.mnc;
        }

        public final void clear() {
            mcc = null;
            mnc = null;
        }

        public final boolean isValid() {
            final boolean mccAvailable = mcc != null && !mcc.isEmpty();
            final boolean mncAvailable = mnc != null && !mnc.isEmpty();
            return mccAvailable && mncAvailable;
        }

        /**
         * Joins the two parts back into one string, e.g. "123" and "45" give "12345", or returns
         * null whenever isValid fails.
         */
        public final String getCode() {
            return isValid() ? (mcc + mnc) : null;
        }
    }

    public static final class VolteParam extends FlagParam {

    }

    public static final class VisibilityParam extends ElapsedTimer {

    }

    public static final class LossParam extends IntAccumulator {

    }

    public static final class SpeedParam extends TimeTracker {

        /**
         * NaN speeds are ignored. Otherwise the speed, truncated to a whole number, must lie in
         * 5..1000 inclusive, and only then is start called with it. Readings outside that range
         * leave the tracker untouched instead of stopping it.
         */
        public final void updateSpeed(final SmartLocation location) {
            if (!Double.isNaN(location.getSpeedKMPH())) {
                final long kmph = (long)location.getSpeedKMPH();
                if (5 <= kmph && kmph <= 1000) {
                    start((int) location.getSpeedKMPH());
                }
            }
        }

        /**
         * Bins a speed up to the next multiple of a step: 5 up to 50, 10 up to 100, 20 up to 200,
         * 100 beyond. For 73 the step is 10 and the key is 73 + (10 - 3) = 80. An exact multiple
         * also moves up, so 40 becomes 45, while 0 stays 0.
         */
        @Override
        public final int keyOf(final int value) {
            int step = 100;
            if (value == 0) {
                return 0;
            }
            if (value <= 50) {
                step = 5;
            } else if (value <= 100) {
                step = 10;
            } else if (value <= 200) {
                step = 20;
            }
            return value + (step - value % step);
        }
    }

    public static final class PositiveParam extends IntAccumulator {
        @Override
        public final boolean isValidValue(final int value) {
            return super.isValidValue(value) && value > 0;
        }
    }

    public static final class SmartModeParam extends TimeTracker {

        @Override
        public final String keyToText(final int key) {
            try {
                return SmartPosition.Mode.fromInt(key).toString();
            } catch (Exception e) {
                return "?";
            }
        }

        @Override
        public final int parseKey(final String text) {
            try {
                return SmartPosition.Mode.valueOf(text).mValue;
            } catch (Exception e) {
                return Integer.MAX_VALUE;
            }
        }
    }

    /**
     * Same scheme as SmartModeParam, using SmartPosition.State instead.
     */
    public static final class SmartStateParam extends TimeTracker {

        @Override
        public final String keyToText(final int key) {
            try {
                return SmartPosition.State.fromInt(key).toString();
            } catch (Exception e) {
                return "?";
            }
        }

        @Override
        public final int parseKey(final String text) {
            try {
                return SmartPosition.State.valueOf(text).mValue;
            } catch (Exception e) {
                return Integer.MAX_VALUE;
            }
        }
    }

    public static final class PositionSourceParam extends TimeTracker {
        /**
         * Fixed at construction; decides which locations this tracker accepts.
         */
        private SmartPosition.SourceType source;

        public PositionSourceParam(final SmartPosition.SourceType source) {
            this.source = source;
        }

        /**
         * Uses the accuracy, truncated to int, as the key only when the location is valid and
         * comes from this tracker's source; any other location leaves the tracker as it is.
         */
        public final void updateAccuracy(final SmartLocation location) {
            if (location.isValid() && source == location.getSource()) {
                start((int)location.getAccuracy());
            } // else never stop!
        }

        /**
         * Bins accuracy upward with step 10 up to 50, 100 up to 1000 and 1000 beyond. For example
         * 230 gives 230 + (100 - 30) = 300, and 1500 gives 2000; 0 stays 0.
         */
        @Override
        public final int keyOf(final int accuracy) {
            int step = 1000;
            if (accuracy == 0) {
                return 0;
            }
            if (accuracy <= 50) {
                step = 10;
            } else if (accuracy <= 1000) {
                step = 100;
            }
            return accuracy + (step - accuracy % step);
        }
    }

    public static final class WifiParam extends ElapsedTimer {

    }

    public static final class NetworkTypeParam extends NullableIntField {

        /**
         * Keys use the generation numbering 1, 2, 3 that SignalTracker.setGeneration produces,
         * shown as GSM, UMTS and LTE; parseValue is the exact inverse.
         */
        @Override
        public final String valueToText(final int value) {
            switch (value){
                case 1: return "GSM";
                case 2: return "UMTS";
                case 3: return "LTE";
            }
            return "?";
        }

        @Override
        public final int parseValue(final String text) {
            if (text == null) return Integer.MAX_VALUE;
            if (text.equals("GSM")) return 1;
            if (text.equals("UMTS")) return 2;
            if (text.equals("LTE")) return 3;
            return Integer.MAX_VALUE;
        }
    }

    public static final class ProvTypeParam extends StringTimeTracker {

    }

    public static final class SsidParam extends StringTimeTracker {

    }

    public static final class BssidParam extends StringTimeTracker {

    }

    public static final class NetworkGenerationParam extends TimeTracker {

        /**
         * Keys are the raw TelephonyManager network type constants; only the eight types listed
         * have names.
         */
        @Override
        public final String keyToText(final int value) {
            switch (value) {
                case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
                case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
                case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
                case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
                case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
                case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
                case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
                case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPA+";
            }
            return "?";
        }

        @Override
        public final int parseKey(final String text) {
            if (text == null) { return Integer.MAX_VALUE;}
            if (text.equals("GPRS")) { return TelephonyManager.NETWORK_TYPE_GPRS; }
            if (text.equals("EDGE")) { return TelephonyManager.NETWORK_TYPE_EDGE; }
            if (text.equals("UMTS")) { return TelephonyManager.NETWORK_TYPE_UMTS; }
            if (text.equals("HSDPA")) { return TelephonyManager.NETWORK_TYPE_HSDPA; }
            if (text.equals("HSUPA")) { return TelephonyManager.NETWORK_TYPE_HSUPA; }
            if (text.equals("HSPA")) { return TelephonyManager.NETWORK_TYPE_HSPA; }
            // HSPA+ and LTE parse only on API level HONEYCOMB_MR2 or later. On older devices those
            // names return Integer.MAX_VALUE, even though keyToText still produces them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                if (text.equals("HSPA+")) { return TelephonyManager.NETWORK_TYPE_HSPAP; }
                if (text.equals("LTE")) { return TelephonyManager.NETWORK_TYPE_LTE; }
            }
            return Integer.MAX_VALUE;
        }
    }

    public static final class CallSessionParam extends TimeTracker {

        /**
         * Combines two TelephonyManager states into one key: 1 for a call without a data
         * connection, 2 for a connected data session alone, 3 for both. Any non-idle call state
         * counts as a call, so ringing counts too. If either input fails isValidKey, or neither is
         * active, the tracker is stopped. For example, OFFHOOK with DATA_CONNECTED starts key 3.
         */
        public final void updateCallSession(final int callState, final int sessionState) {
            if (!isValidKey(callState) || !isValidKey(sessionState)) {
                stop();
                return;
            }
            final boolean call = callState != TelephonyManager.CALL_STATE_IDLE;
            final boolean data = sessionState == TelephonyManager.DATA_CONNECTED;
            if (call && !data) start(1);
            if (!call && data) start(2);
            if (call && data) start(3);
            if (!call && !data) stop();
        }

        @Override
        public final String keyToText(final int key) {
            switch (key) {
                case 1: return "CALL";
                case 2: return "SESSION";
                case 3: return "CALL+SESSION";
            }
            return "?";
        }

        @Override
        public final int parseKey(final String text) {
            if (text == null) { return Integer.MAX_VALUE; }
            if (text.equals("CALL")) { return 1; }
            if (text.equals("SESSION")) { return 2; }
            if (text.equals("CALL+SESSION")) { return 3; }
            return Integer.MAX_VALUE;
        }
    }

    public static final class RadioTechParam extends CodeCounter {

        /**
         * Converts between call event codes and Event constant names; lookup failures become "?"
         * or Integer.MAX_VALUE.
         */
        @Override
        public final String codeToText(final int code) {
            try {
                return Event.fromCode(code).toString();
            } catch (Exception e) { return "?"; }
        }

        @Override
        public final int parseCode(final String text) {
            try {
                return Event.valueOf(text).code;
            } catch (Exception e) { return Integer.MAX_VALUE; }
        }
    }

    public static final class ThroughputParam extends TimeTracker {

        /**
         * Set only by the byte-argument constructor. It enables the tracker regardless of
         * forNetGen and selects the widest binning steps.
         */
        private boolean forced;
        /**
         * Generation number 1, 2 or 3, in the SignalTracker numbering, that picks the binning
         * steps; at its default Integer.MAX_VALUE, a non-forced tracker is disabled.
         */
        int forNetGen;
        /**
         * Lowest key that isValidKey accepts; Integer.MAX_VALUE by default.
         */
        int forMinValue;

        public ThroughputParam(){
            forNetGen = Integer.MAX_VALUE;
            forMinValue = Integer.MAX_VALUE;
            forced = false;
        }

        // this one is for wifi
        public ThroughputParam(byte N){
            forNetGen = Integer.MAX_VALUE;
            forMinValue = Integer.MAX_VALUE;
            forced = true;
        }

        /**
         * A key passes only if the tracker is enabled, the base check passes and the key is at
         * least forMinValue. With the defaults (forNetGen and forMinValue at Integer.MAX_VALUE,
         * forced false), every key is rejected until those package-private fields are changed.
         */
        @Override
        public final boolean isValidKey(int key) {
            final boolean enabled = (forNetGen == 1
                    || forNetGen == 2
                    || forNetGen == 3
                    || forced);
            return enabled && super.isValidKey(key) && key >= forMinValue;
        }

        /**
         * Works in value / 1024 (integer division) and rounds that up to the next step multiple.
         * Generation 1 uses step 10, or 20 above 100. Generation 2 uses 100, then 500 above 1000
         * and 1000 above 5000. Generation 3 or forced adds 5000 above 20000; any other case uses
         * step 1. Example, generation 2 and value 3000000: 3000000 / 1024 = 2929, step 500, key
         * 2929 + (500 - 429) = 3000. A nonzero value under 1024 gives exactly one step.
         */
        @Override
        public final int keyOf(final int value) {
            int step = 1;
            if (value == 0) {
                return 0;
            }
            final int kbyte = value / 1024;
            if (forNetGen == 1) {
                step = 10;
                if (kbyte > 100) step = 20;
            }
            if (forNetGen == 2) {
                step = 100;
                if (kbyte > 1000) step = 500;
                if (kbyte > 5000) step = 1000;
            }
            if (forNetGen == 3 || forced) {
                step = 100;
                if (kbyte > 1000) step = 500;
                if (kbyte > 5000) step = 1000;
                if (kbyte > 20000) step= 5000;
            }
            return kbyte + (step - kbyte % step);
        }
    }

    public static final class FeedbackCauseParam extends CodeCounter {

        @Override
        public final String codeToText(final int code) {
            try {
                return Obletia.FeedbackCause.fromInt(code).toString();
            } catch (Exception e) { return "?"; }
        }

        @Override
        public final int parseCode(final String text) {
            try {
                return Obletia.FeedbackCause.valueOf(text).toInt();
            } catch (Exception e) { return Integer.MAX_VALUE; }
        }
    }

    public static final class FeedbackMetricParam extends CodeCounter {

        /**
         * Counts each measurement once, under its value narrowed to int by the cast.
         */
        public final void updateFromMeasurement(final ObletiaMeasurement measurement) {
            increment((int)measurement.getValue());
        }
    }

    public static final class WifiStateParam extends TimeTracker {

        /**
         * Keys are WifiManager.WIFI_STATE_* constants; parseKey accepts exactly the five names
         * keyToText produces.
         */
        @Override
        public final String keyToText(final int key) {
            switch (key) {
                case WifiManager.WIFI_STATE_DISABLING: return "DISABLING";
                case WifiManager.WIFI_STATE_DISABLED: return "DISABLED";
                case WifiManager.WIFI_STATE_ENABLING: return "ENABLING";
                case WifiManager.WIFI_STATE_ENABLED: return "ENABLED";
                case WifiManager.WIFI_STATE_UNKNOWN: return "UNKNOWN";
            }
            return "?";
        }

        @Override
        public final int parseKey(final String text) {
            if (text == null) { return Integer.MAX_VALUE; }
            if (text.equals("DISABLING")) { return WifiManager.WIFI_STATE_DISABLING; }
            if (text.equals("DISABLED")) { return WifiManager.WIFI_STATE_DISABLED; }
            if (text.equals("ENABLING")) { return WifiManager.WIFI_STATE_ENABLING; }
            if (text.equals("ENABLED")) { return WifiManager.WIFI_STATE_ENABLED; }
            if (text.equals("UNKNOWN")) { return WifiManager.WIFI_STATE_UNKNOWN; }
            return Integer.MAX_VALUE;
        }
    }

    public static final class ChannelWidthParam extends TimeTracker {

        /**
         * Unmatched widths read as "UNKNOWN" rather than "?".
         */
        @Override
        public final String keyToText(final int key) {
            switch (key) {
                case ScanResult.CHANNEL_WIDTH_20MHZ: return "20MHz";
                case ScanResult.CHANNEL_WIDTH_40MHZ: return "40MHz";
                case ScanResult.CHANNEL_WIDTH_80MHZ: return "80MHz";
                case ScanResult.CHANNEL_WIDTH_160MHZ: return "160MHz";
                case ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ: return "80+80MHz";
            }
            return "UNKNOWN";
        }

        /**
         * "UNKNOWN" parses to the same Integer.MAX_VALUE as unrecognised text, so an unknown width
         * comes back as that value rather than its original key.
         */
        @Override
        public final int parseKey(final String text) {
            if (text == null) { return Integer.MAX_VALUE; }
            if (text.equals("20MHz")) { return ScanResult.CHANNEL_WIDTH_20MHZ; }
            if (text.equals("40MHz")) { return ScanResult.CHANNEL_WIDTH_40MHZ; }
            if (text.equals("80MHz")) { return ScanResult.CHANNEL_WIDTH_80MHZ; }
            if (text.equals("160MHz")) { return ScanResult.CHANNEL_WIDTH_160MHZ; }
            if (text.equals("80+80MHz")) { return ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ; }
            if (text.equals("UNKNOWN")) { return Integer.MAX_VALUE; }
            return Integer.MAX_VALUE;
        }
    }

}
