package com.dralatec.traceback;

/**
 * Types that describe a tracked ad. Their values travel in event JSON as plain ints.
 */
public final class Advertising {

    private Advertising() {
    }

    public enum AdType {
        /**
         * These numbers are written into event JSON and read back by fromInt, so keep each one
         * fixed and unique.
         */
        BANNER(1),
        INTERSTITIAL(2),
        VIDEO(3),
        REWARDED_VIDEO(4),
        NATIVE(5),
        NATIVE_HTML(6),
        EXTERNAL(7);

        private final int value;

        AdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * @return the type whose {@link #getValue()} is {@code value}, or null if there is none
         */
        public static AdType fromInt(int value) {
            for (AdType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            // An unknown number gives null, so a caller must check before using the result.
            return null;
        }
    }

    public enum CreativeType {
        /**
         * Only UNKNOWN uses 0; the numbers travel in event JSON and must stay fixed.
         */
        UNKNOWN(0),
        STATIC(1),
        HTML(2),
        VIDEO(3);

        private final int value;

        CreativeType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AdvertiserIdType {
        /**
         * The numbers travel in event JSON as plain ints; renumbering changes what is sent.
         */
        PACKAGE_NAME(1),
        AMAZON_ID(2),
        DOMAIN(3);

        private final int value;

        AdvertiserIdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
