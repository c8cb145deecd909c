/*
 * Jackson model of one tracking event of a live ad, built through its Builder with unknown
 * properties ignored. The event type stays a plain string, the start time is turned from seconds
 * into milliseconds, and the beacon URL list is kept as parsed.
 */
package com.amazon.avod.ads.api.livetracking;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

/**
 * A tracking event of a live ad: its type, when it happens and the beacon URLs to ping.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = TrackingEvents.Builder.class)
public class TrackingEvents {
    private final String mEventType;
    private final double mStartTimeInSeconds;
    private final List<BeaconUrls> mBeaconUrls;

    private TrackingEvents(final Builder builder) {
        mEventType = builder.mEventType;
        mStartTimeInSeconds = builder.mStartTimeInSeconds;
        mBeaconUrls = builder.mBeaconUrls;
    }

    /**
     * @return the event name (a VAST tracking event name), or null.
     */
    public String getEventType() {
        return mEventType;
    }

    public long getStartTimeInMilliseconds() {
        // Truncates after scaling, so 12.3456 seconds gives 12345 ms; a missing value gives 0.
        return (long) (mStartTimeInSeconds * 1000);
    }

    public List<BeaconUrls> getBeaconUrls() {
        // Null when the JSON had no beaconUrls property.
        return mBeaconUrls;
    }

    /**
     * Builder of TrackingEvents
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {
        /**
         * These stay null or 0.0 until Jackson calls the matching method for a property present in
         * the JSON.
         */
        private String mEventType;
        private double mStartTimeInSeconds;
        private List<BeaconUrls> mBeaconUrls;

        /**
         * Stored as received, with no check against the VAST event names.
         */
        public Builder eventType(final String eventType) {
            mEventType = eventType;
            return this;
        }

        public Builder startTimeInSeconds(final double startTimeInSeconds) {
            mStartTimeInSeconds = startTimeInSeconds;
            return this;
        }

        public Builder beaconUrls(final List<BeaconUrls> beaconUrls) {
            mBeaconUrls = beaconUrls;
            return this;
        }

        public TrackingEvents build() {
            return new TrackingEvents(this);
        }
    }
}
