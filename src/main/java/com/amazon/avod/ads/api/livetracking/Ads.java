/*
 * Jackson model of one live ad, built through its Builder. Each JSON property name matches a
 * builder method that has no prefix, and unknown properties are ignored. Times arrive as seconds
 * in doubles, and the getters turn them into whole milliseconds. The lists are kept as
 * deserialized, not copied.
 */
package com.amazon.avod.ads.api.livetracking;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

/**
 * One ad of an avail: its id, its place in the stream, and its tracking events and extensions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = Ads.Builder.class)
public class Ads {
    private final String mAdId;
    private final double mDurationInSeconds;
    private final double mStartTimeInSeconds;
    private final List<TrackingEvents> mTrackingEvents;
    private final List<Extension> mExtensions;

    /**
     * Takes the builder's values as they stand. Properties missing from the JSON stay null, or 0.0
     * for the times.
     */
    private Ads(final Builder builder) {
        mAdId = builder.mAdId;
        mDurationInSeconds = builder.mDurationInSeconds;
        mStartTimeInSeconds = builder.mStartTimeInSeconds;
        mTrackingEvents = builder.mTrackingEvents;
        mExtensions = builder.mExtensions;
    }

    public String getAdId() {
        return mAdId;
    }

    public long getDurationInMilliseconds() {
        // Multiplies, then truncates toward zero. For example, 15.0 seconds gives 15000, and
        // 2.0005 seconds gives 2000 because the fraction of a millisecond is dropped.
        return (long) (mDurationInSeconds * 1000);
    }

    public long getStartTimeInMilliseconds() {
        // Truncates the same way as the duration; a missing startTimeInSeconds gives 0.
        return (long) (mStartTimeInSeconds * 1000);
    }

    /**
     * Null when the JSON had no trackingEvents property.
     */
    public List<TrackingEvents> getTrackingEvents() {
        return mTrackingEvents;
    }

    /**
     * Null when the JSON had no extensions property.
     */
    public List<Extension> getExtensions() {
        return mExtensions;
    }

    /**
     * Builder of Ads
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {
        private String mAdId;
        private double mDurationInSeconds;
        private double mStartTimeInSeconds;
        private List<TrackingEvents> mTrackingEvents;
        private List<Extension> mExtensions;

        /**
         * With an empty prefix, Jackson calls adId, durationInSeconds and the rest by property
         * name, so renaming a method changes the JSON property it reads.
         */
        public Builder adId(final String adId) {
            mAdId = adId;
            return this;
        }

        public Builder durationInSeconds(final double durationInSeconds) {
            mDurationInSeconds = durationInSeconds;
            return this;
        }

        public Builder startTimeInSeconds(final double startTimeInSeconds) {
            mStartTimeInSeconds = startTimeInSeconds;
            return this;
        }

        public Builder trackingEvents(final List<TrackingEvents> trackingEvents) {
            mTrackingEvents = trackingEvents;
            return this;
        }

        public Builder extensions(final List<Extension> extensions) {
            mExtensions = extensions;
            return this;
        }

        /**
         * Does no validation, so a builder with nothing set still yields an Ads.
         */
        public Ads build() {
            return new Ads(this);
        }
    }
}
