/*
 * Answers every HDCP level query with the same fixed level and holds no state, so its answer never
 * varies.
 */
package com.amazon.video.sdk.player;

/**
 * A {@link HdcpLevelProvider} for platforms that cannot report their HDCP level: it reports none.
 */
public class UnsupportedPlatformHdcpLevelProvider implements HdcpLevelProvider {
    @Override
    public HdcpLevel getCurrentHdcpLevel() {
        return HdcpLevel.NO_HDCP_SUPPORT;
    }
}
