package com.amazon.avod.media.events.clientapi;

import java.util.List;

/**
 * A Media Report to be submitted via {@link MediaReportClient}.
 */
public class MediaReport {

    public final String mAppInstanceId;
    public final long mTimestamp;
    /**
     * A list of `MediaEvent`. Each event will be submitted with this `MediaReport`.
     * Each event needs to already be serialized as a string.
     */
    public final List<String> mEvents;

    /**
     * Values are stored as passed, with no null checks. The list is not copied, so later changes
     * to it show up when the report is serialized.
     */
    public MediaReport(String appInstanceId, long timestamp, List<String> events) {
        this.mAppInstanceId = appInstanceId;
        this.mTimestamp = timestamp;
        this.mEvents = events;
    }
}
