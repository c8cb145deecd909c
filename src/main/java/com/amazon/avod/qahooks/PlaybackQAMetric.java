/*
 * Fixed set of metric keys attached to playback QA log entries, each wrapping a readable
 * identifier that toString returns. Each constant serves as its own QALoggableMetric through
 * getQAMetric, so it can be passed wherever the logging interface expects a metric.
 */
package com.amazon.avod.qahooks;

public enum PlaybackQAMetric implements QALog.QALoggableMetric {
    API_VERSION("api version"),
    /**
     * Marked deprecated, so uses raise compiler warnings, but the constant still behaves like the
     * others.
     */
    @Deprecated
    ASIN("asin"),
    TITLE_ID("title id"),
    PROGRESS("progress"),
    OLD_QUALITY("old quality"),
    NEW_QUALITY("new quality"),
    OLD_ADAPTATION_SET("old adaptation set"),
    NEW_ADAPTATION_SET("new adaptation set"),
    FOURCC("fourCC code"),
    CAUSE("cause"),
    ERROR_CODE("error code"),
    ERROR_MESSAGE("error message"),
    ERROR_ACTIVITY("error activity"),
    BITRATE("bitrate"),
    SEEK_LOCATION("seek location"),
    BANDWIDTH("bandwidth"),
    BANDWIDTH_STDEV("bandwidth standard deviation"),
    EXPIRATION("expiration"),
    SUCCESS("success"),
    DURATION("duration"),
    RESOLUTION_HEIGHT("resolution height"),
    RESOLUTION_WIDTH("resolution width"),
    AUDIO_FORMAT("audio format"),
    RENDERER_SCHEME("renderer scheme"),
    BUFFER_EVENT_TYPE("buffer event type"),
    /**
     * Shares the identifier "enabled" with CoreQAMetric.ENABLED, so the two print the same key.
     */
    ENABLED("enabled"),
    FROM_AUDIO_TRACK("from audio track"),
    TO_AUDIO_TRACK("to audio track"),
    SUBTITLE_LANGUAGE("subtitle language"),
    OLD_NETWORK_CONNECTION_TYPE("old network connection type"),
    OLD_NETWORK_CONNECTION_CLASS("old network connection class"),
    OLD_NETWORK_CONNECTION_STATE("old network connection state"),
    NETWORK_CONNECTION_TYPE("network connection type"),
    NETWORK_CONNECTION_CLASS("network connection class"),
    NETWORK_CONNECTION_STATE("network connection state"),
    NETWORK_CONNECTION_STRENGTH("network connection strength"),
    DIALOG_TYPE("dialog type"),
    NOTE("note"),
    /**
     * Identifiers mix spaces, underscores and camel case, and toString returns them unchanged:
     * REF_MARKER prints "ref_marker" and CACHE prints "CacheType".
     */
    REF_MARKER("ref_marker"),
    METRIC("metric"),
    OLD_STATE("old state"),
    NEW_STATE("new state"),
    SUBTITLE_LANGUAGES("subtitle_languages"),
    OWNING_APPLICATION("owning application"),
    STORAGE_LOCATION("storage location"),
    AUDIT_PING_URL("audit_ping_url"),
    CACHE("CacheType"),
    TRICKPLAY_APPEAR("Trickplay image appear"),
    ALL_BEACON("All essential beacons fired"),
    AD_BREAK_BEGIN("Begin"),
    AD_BREAK_END("End"),
    START_PING("PlaybackStartEvent"),
    STOP_PING("PlaybackStopEvent"),
    FRAME_DROP_NUMBER("Frame drops number"),
    DETAIL_PAGE_CACHE("DetailPageCache"),
    VIDEO_QUALITY("video quality"),
    AUDIO_BITRATE("audio bitrate"),
    /**
     * The trailing comma before the semicolon is legal Java and ends the constant list.
     */
    UHD_SUPPORT("uhd support"),;

    public final String mIdentifier;

    private PlaybackQAMetric(final String identifier) {
        mIdentifier = identifier;
    }

    @Override
    public String toString() {
        return mIdentifier;
    }

    /**
     * Returns the constant itself, so a metric obtained through the interface is identical to the
     * enum value.
     */
    @Override
    public QALog.QALoggableMetric getQAMetric() {
        return this;
    }
}
