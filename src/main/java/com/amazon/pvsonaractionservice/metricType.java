/*
 * Names metric kinds, each bound to a camelCase string that getValue returns through NamedEnum.
 * The string does not always follow the constant name: PACKETS_LOST_PCT maps to
 * "packetsLostPercentage" and SYE_EGRESS_POINT maps to "egressPoint". Lookups by text must use
 * these values, not name().
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.util.json.NamedEnum;

import javax.annotation.Nonnull;

public enum metricType implements NamedEnum  {
    CONNECTION_TYPE("connectionType"),
    NETWORK_THROUGHPUT("networkThroughput"),
    CPU_USAGE("cpuUsage"),
    DOWNLOAD_TIME("downloadTime"),
    GLOBAL_THROUGHPUT("globalThroughput"),
    PACKETS_LOST("packetsLost"),
    BATTERY_PERCENT("batteryPercent"),
    CELLULAR_SIGNAL_STRENGTH("cellularSignalStrength"),
    CDN_NAME("cdnName"),
    VIDEO_DIVERGENCE("videoDivergence"),
    NETWORK_LATENCY("networkLatency"),
    PLAYBACK_CDN("playbackCdn"),
    ORIGIN_NAME("originName"),
    PACKETS_LOST_PCT("packetsLostPercentage"),
    BUFFER_FULLNESS("bufferFullness"),
    SYE_EGRESS_POINT("egressPoint"),
    MANIFEST_ACQUISITION_TIME("manifestAcquisitionTime"),
    PLAYBACK_ORIGIN("playbackOrigin"),
    WIFI_SIGNAL_STRENGTH("wifiSignalStrength");


    public final String strValue;

    metricType(@Nonnull final String strValue) {
        this.strValue = strValue;
    }

    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
