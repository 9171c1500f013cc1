/*
 * Every method delegates to one of two private helpers: inRange for an inclusive bounds check, or
 * fromAsu for a linear ASU-to-dBm mapping. Each nested class binds those helpers to the constants
 * of one radio technology. A null result means the reading is to be left out.
 */
package com.bradania.android.sdk.utils;

/**
 * Valid ranges of the signal values Android reports, per technology (the ranges the platform's
 * CellSignalStrength classes document). A validator returns the value when it lies in range and
 * null otherwise, so CellInfo.UNAVAILABLE is always null. A converter turns an ASU level into dBm,
 * or null for an ASU level out of range (99 is "unknown").
 */
public final class SignalStrengthRanges {

    private SignalStrengthRanges() {
    }

    /**
     * Both bounds are inclusive, so -113 and -51 both pass the GSM dBm check. An in-range value is
     * boxed; anything else returns null.
     */
    private static Integer inRange(int value, int min, int max) {
        return value >= min && value <= max ? value : null;
    }

    /**
     * Computes dbmAtZero + asu * dbmPerAsu when asu lies in 0..maxAsu. A negative asu, or one
     * above maxAsu (including 99), returns null.
     */
    private static Integer fromAsu(int asu, int maxAsu, int dbmAtZero, int dbmPerAsu) {
        return asu >= 0 && asu <= maxAsu ? dbmAtZero + asu * dbmPerAsu : null;
    }

    public static final class GsmRanges {
        public static Integer validDbm(int value) {
            return inRange(value, -113, -51);
        }

        public static Integer asuToDbm(int asu) {
            // ASU 0..31 maps at 2 dB per step onto -113..-51, the same bounds that validDbm
            // checks; for example, ASU 10 gives -113 + 20 = -93.
            return fromAsu(asu, 31, -113, 2);
        }

        public static Integer validBer(int value) {
            // BER levels 0..7; timing advance and signal level have their own ranges below.
            return inRange(value, 0, 7);
        }

        public static Integer validLevel(int value) {
            return inRange(value, 0, 4);
        }

        public static Integer validTimingAdvance(int value) {
            // The GSM timing advance limit of 219 is far below LTE's limit of 1282.
            return inRange(value, 0, 219);
        }
    }

    public static final class CdmaRanges {
        public static Integer validDbm(int value) {
            return inRange(value, -120, -1);
        }

        /** Ec/Io in dB x 10. */
        public static Integer validEcio(int value) {
            // A reading of -75 stands for -7.5 dB and is kept; -161 returns null.
            return inRange(value, -160, 0);
        }

        public static Integer validEvdoSnr(int value) {
            return inRange(value, 0, 8);
        }

        public static Integer validLevel(int value) {
            return inRange(value, 0, 4);
        }
    }

    public static final class LteRanges {
        public static Integer validRsrp(int value) {
            return inRange(value, -140, -43);
        }

        public static Integer asuToRsrp(int asu) {
            // ASU 0..97 maps at 1 dB per step onto -140..-43, matching validRsrp; for example, ASU
            // 50 gives -90.
            return fromAsu(asu, 97, -140, 1);
        }

        public static Integer validRsrq(int value) {
            return inRange(value, -34, 3);
        }

        /** RSSNR in dB (the platform's value divided by 10). */
        public static Integer validRssnr(int value) {
            // A raw platform value passed in undivided, such as 250, lies outside -20..30 and
            // returns null.
            return inRange(value, -20, 30);
        }

        public static Integer validCqi(int value) {
            return inRange(value, 0, 15);
        }

        public static Integer validRssi(int value) {
            return inRange(value, -113, -51);
        }

        public static Integer validLevel(int value) {
            return inRange(value, 0, 4);
        }

        public static Integer validTimingAdvance(int value) {
            // LTE timing advance runs from 0 to 1282.
            return inRange(value, 0, 1282);
        }
    }

    public static final class WcdmaRanges {
        public static Integer validRscp(int value) {
            return inRange(value, -120, -24);
        }

        public static Integer asuToRscp(int asu) {
            // ASU 0..96 maps onto -120..-24, matching validRscp; for example, ASU 30 gives -90.
            return fromAsu(asu, 96, -120, 1);
        }

        public static Integer validLevel(int value) {
            return inRange(value, 0, 4);
        }
    }

    public static final class NrRanges {
        /** SS-RSRP, CSI-RSRP and the generic dBm value share this range. */
        public static Integer validRsrp(int value) {
            return inRange(value, -156, -31);
        }

        public static Integer asuToSsRsrp(int asu) {
            // ASU 97 gives -156 + 97 = -59, so converted values never reach validRsrp's upper
            // bound of -31.
            return fromAsu(asu, 97, -156, 1);
        }

        public static Integer validSsRsrq(int value) {
            return inRange(value, -43, 20);
        }

        public static Integer validSsSinr(int value) {
            return inRange(value, -23, 40);
        }

        public static Integer validCsiRsrq(int value) {
            // CSI-RSRQ is the only NR quality range here that lies entirely below zero.
            return inRange(value, -20, -3);
        }

        public static Integer validCsiSinr(int value) {
            return inRange(value, -23, 23);
        }

        public static Integer validLevel(int value) {
            return inRange(value, 0, 4);
        }
    }

    public static final class TdscdmaRanges {
        public static Integer validRscp(int value) {
            // TD-SCDMA uses the same RSCP bounds as WCDMA.
            return inRange(value, -120, -24);
        }

        public static Integer validLevel(int value) {
            return inRange(value, 0, 4);
        }
    }
}
