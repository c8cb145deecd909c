/*
 * Plain mutable record for one QoS metrics entry. Several objects each write their own share of
 * the public fields into one instance, such as PrimitiveSessionContext and
 * QosCommonMetricsContext. Any field nobody assigns stays null. Boxed types are used so that an
 * absent value (null) stays distinct from zero. Numeric fields are typed as Number, so Integer,
 * Long and Double values all fit.
 */
package com.amazon.avod.qos.metrics;

import com.amazon.avod.qos.QosReportingTag;
import com.google.common.collect.ImmutableMap;

/**
 * There is no constructor logic and no method, so nothing here validates, defaults or copies a
 * value; readers must expect null in any field.
 */
public class MetricsBuilder {
    public Long eventTimestamp;
    public String eventType;
    public String eventSubtype;
    public String sourceEventType;
    public String note;
    public Long sessionStartTime;
    public Long sessionEndTime;
    /**
     * QosCommonMetricsContext writes "Android" followed directly by the release string, with no
     * space between them.
     */
    public String operatingSystem;
    public String sourceSystem;
    public String deliveryType;
    public String streamingParameters;
    public String attributionTag;
    /**
     * QosCommonMetricsContext sets this to either "online" or "offline", depending on whether a
     * data connection exists.
     */
    public String clientMode;
    public Number signalStrength;
    public String connectionType;
    public Number screenWidth;
    public String manufacturer;
    public String firmwareVersion;
    public String modelName;
    public String chipset;
    public String clientVersion;
    public Number screenHeight;
    public Number clientWidth;
    public Number clientHeight;
    public String language;

    /** The streaming session ID. */
    public String primitiveSessionId;
    public String userWatchSessionId;
    public Boolean asinOwned;
    /**
     * Filled from PrimitiveSessionContext's fatal error count, not from a count of all errors.
     */
    public Number errorCount;
    public Number errorSeverity;
    public String errorMessage;
    public Number eventDuration;
    public Number avgBandwidth;
    public Number stddevBandwidth;
    public Number avgMaxBufferSize;
    public Number stddevMaxBufferSize;
    public Number avgBufferFullness;
    public Number stddevBufferFullness;
    public Number avgDownloadTime;
    public Number stddevDownloadTime;
    public Number avgFragmentBitrate;
    public Number stddevFragmentBitrate;
    public Number bytesStreamed;
    public Number droppedFrames;
    public String cdn;
    public Number fromBitrate;
    public Number toBitrate;
    /**
     * fromTimecode and toTimecode receive the initial and final playback index in seconds, and
     * stay null when those were never recorded.
     */
    public Number fromTimecode;
    public Number toTimecode;
    public Number downloadBandwidth;
    public Number avgFrameRate;
    public Number stddevFrameRate;
    public Number avgStreamingFrameRate;
    public Number videoDuration;
    public String fromAdaptationSet;
    public String toAdaptationSet;
    public String bufferFullnesses;
    public String maxBufferSizes;
    public String downloadTimes;
    public String downloadParameters;
    public String bitrateConsumption;
    public String fragmentBandwidths;
    public String fragments;
    /**
     * droppedFrameCount receives the session total, while droppedFrames receives a separate
     * counter; PrimitiveSessionContext keeps the two apart.
     */
    public Number droppedFrameCount;
    public Number upshiftCount;
    public Number downshiftCount;
    public Number timeSpentBuffering;
    public Number bufferCount;

    public String titleId;
    public String adId;
    /**
     * PrimitiveSessionContext writes the same ID to streamingSessionId and primitiveSessionId.
     */
    public String streamingSessionId;
    public String downloadSessionId;
    public String url;
    public Number adBitrate;
    public Number streamingBitRate;
    public Number streamingBitrateLimit;
    public String newUrlSetId;
    public Number millisecondsStreamed;
    public String serverId;
    public String urlSetId;
    public Number pauseCount;
    public Number ffCount;
    public Number rewCount;
    public Number timeSpentPaused;
    public Number playbackBufferFullTimeSec;

    // Playback Authority related metrics
    public String referringUrl;
    public String playbackAuthorityId;
    public String playbackSettingsId;

    /**
     * Custom tags.
     */
    public ImmutableMap<String, QosReportingTag<?>> customTags;
}
