/*
 * Holds one beacon URL parsed from JSON. Jackson maps the url property to Builder.url, which
 * throws NullPointerException with the message "url" on a null value, and then build() copies the
 * value into the instance.
 */
package com.amazon.avod.ads.api.livetracking;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * This class represents the beacon urls to be used.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = BeaconUrls.Builder.class)
public class BeaconUrls {

    private String mUrl;

    public String getUrl() {
        return mUrl;
    }

    private BeaconUrls(final Builder builder) {
        mUrl = builder.mUrl;
    }

    /**
     * Builder for BeaconUrls
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {
        private String mUrl;

        /**
         * If the JSON has no url property, this setter never runs and getUrl returns null.
         */
        public Builder url(@Nonnull final String url) {
            Preconditions.checkNotNull(url, "url");
            mUrl = url;
            return this;
        }

        public BeaconUrls build() {
            return new BeaconUrls(this);
        }
    }
}
