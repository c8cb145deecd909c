/*
 * Holds immutable HTTP settings for ad requests and beacons, copied from a mutable Builder. The
 * Builder starts with defaults (redirects followed, a fixed user-agent string, beacon timeout
 * 10000 with 3 tries, request timeout 3000 with 3 tries). Its with* methods overwrite one value
 * each and return the same Builder for chaining. The constructor then copies every field into
 * final ones.
 */
package com.amazon.avod.ads.http;

import java.util.Objects;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

public class HttpParameters
{
    public final boolean mFollowRedirects;
    public final String mUserAgent;

    public final int mBeaconTimeout;
    public final int mBeaconTries;
    public final int mRequestTimeout;
    public final int mRequestTries;

    public HttpParameters(@Nonnull final Builder builder)
    {
        mFollowRedirects = builder.mFollowRedirects;
        // requireNonNull on the Builder's public fields makes a null user agent or a null boxed
        // count fail here with a NullPointerException, before the Integer is unboxed into the int
        // field.
        mUserAgent = Objects.requireNonNull(builder.mUserAgent);
        mBeaconTimeout = Objects.requireNonNull(builder.mBeaconTimeout);
        mBeaconTries = Objects.requireNonNull(builder.mBeaconTries);
        mRequestTimeout = Objects.requireNonNull(builder.mRequestTimeout);
        mRequestTries = Objects.requireNonNull(builder.mRequestTries);
    }

    /**
     * @return Number of times to retry a failed beacon.
     */
    public int getBeaconRetries()
    {
        return mBeaconTries;
    }

    /**
     * @return Time to allow before timing out a beacon request.
     */
    public int getBeaconTimeout()
    {
        return mBeaconTimeout;
    }

    /**
     * @return Number of times to retry a failed request.
     */
    public int getRequestRetries()
    {
        return mRequestTries;
    }

    /**
     * @return Time to allow before timing out a request.
     */
    public int getRequestTimeout()
    {
        return mRequestTimeout;
    }

    public static class Builder
    {
        /**
         * These fields are public and mutable, so callers can also assign them directly, including
         * the two that have no with* method.
         */
        public boolean mFollowRedirects = true;
        public String mUserAgent = "AivAndroidPlayer/1.0 (AndroidDevice)";

        public Integer mBeaconTimeout = 10000;
        public Integer mBeaconTries = 3;
        public Integer mRequestTimeout = 3000;
        public Integer mRequestTries = 3;

        public Builder()
        {
        }

        @Nonnull
        public Builder withBeaconRetryCount(@Nonnegative final int beaconRetryCount)
        {
            // Stores the value as given; the @Nonnegative annotation documents the expected range.
            mBeaconTries = beaconRetryCount;
            return this;
        }

        @Nonnull
        public Builder withBeaconTimeout(@Nonnegative final int beaconTimeout)
        {
            mBeaconTimeout = beaconTimeout;
            return this;
        }

        @Nonnull
        public Builder withRequestRetryCount(@Nonnegative final int requestRetryCount)
        {
            mRequestTries = requestRetryCount;
            return this;
        }

        @Nonnull
        public Builder withRequestTimeout(@Nonnegative final int requestTimeout)
        {
            mRequestTimeout = requestTimeout;
            return this;
        }
    }
}
