/*
 * Top-level Jackson model of the live tracking response, built through its Builder from the avails
 * property; any other properties are ignored.
 */
package com.amazon.avod.ads.api.livetracking;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

/**
 * The live tracking response: the ad avails of the stream.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = LiveAdTracking.Builder.class)
public class LiveAdTracking {
    private final List<Avails> mAvails;

    private LiveAdTracking(final Builder builder) {
        // Keeps the deserialized list itself, so a missing avails property leaves null.
        mAvails = builder.mAvails;
    }

    /**
     * @return the avails, or null when the response has none.
     */
    public List<Avails> getAvails() {
        return mAvails;
    }

    /**
     * Builder of LiveAdTracking
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {
        private List<Avails> mAvails;

        /**
         * The method name is the JSON property name because the builder uses no prefix; renaming
         * it stops avails from being read.
         */
        public Builder avails(final List<Avails> avails) {
            mAvails = avails;
            return this;
        }

        public LiveAdTracking build() {
            return new LiveAdTracking(this);
        }
    }
}
