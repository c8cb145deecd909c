/*
 * Holds one group of ad markers read from JSON. Jackson calls the Builder method named after each
 * property (ads, durationInSeconds, startTimeInSeconds), then calls build(), which hands the
 * builder to the private constructor to copy its fields. Properties with other names are ignored.
 */
package com.amazon.avod.ads.api.livetracking;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * These are the Ad Markers that will be tracked by the Client.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = Avails.Builder.class)
public class Avails {

    /**
     * Holds the same list reference the builder received, not a copy. It is null when the JSON has
     * no ads property, because nothing checks it.
     */
    private final List<Ads> mAds;

    /**
     * Both doubles default to 0.0 when their property is missing from the JSON.
     */
    private final double mDurationInSeconds;

    private final double mStartTimeInSeconds;

    public List<Ads> getAds() {
        return mAds;
    }

    private Avails(final Builder builder) {
        mAds = builder.mAds;
        mDurationInSeconds = builder.mDurationInSeconds;
        mStartTimeInSeconds = builder.mStartTimeInSeconds;
    }

    /**
     * Builder of Avails
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {
        private List<Ads> mAds;
        private double mDurationInSeconds;
        private double mStartTimeInSeconds;

        public Builder ads(@Nonnull final List<Ads> ads) {
            mAds = ads;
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

        public Avails build() {
            return new Avails(this);
        }
    }
}
