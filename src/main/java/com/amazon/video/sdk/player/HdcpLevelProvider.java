package com.amazon.video.sdk.player;

/**
 * Device-specific HDCP level provider interface. Determining correct HDCP level is
 * dependant on device and/or DRM library and is not normally available through standard
 * Android APIs.
 */
public interface HdcpLevelProvider {
    /**
     * HDCP level description API.
     */
    public enum HdcpLevel {
        NO_HDCP_SUPPORT(0),
        HDCP_1_0(1),
        HDCP_2_0(2),
        HDCP_2_1(3),
        HDCP_2_2(4),
        /**
         * Codes 0 to 4 follow declaration order, but this one is 255. Store or compare mCode,
         * never the ordinal.
         */
        LOCAL_DISPLAY(255);

        public final int mCode;

        HdcpLevel(final int code) {
            this.mCode = code;
        }

        /**
         * Returns the same value as the public mCode field.
         */
        public int getHdcpLevelCode() {
            return mCode;
        }
    }

    /**
     * Get device-specific HDCP level setting.
     * @return device HDCP level expressed as {@link HdcpLevel}
     */
    HdcpLevelProvider.HdcpLevel getCurrentHdcpLevel();
}
