/*
 * Holds a playback envelope whose title id, envelope string, expiry time and correlation id are
 * bound to JSON keys by Jackson annotations on the fields. Equality and hashing cover all four
 * fields.
 */
package com.amazon.video.sdk.player;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

import java.util.Arrays;

/**
 * Data type for PlaybackEnvelope.
 */
public class PlaybackEnvelopeData implements PlaybackEnvelope {

    @JsonProperty("titleId")
    private String mTitleId;
    @JsonProperty("envelope")
    private String mEnvelope;
    @JsonProperty("expiryTimeMs")
    private Long mExpiryTimeMs;
    @JsonProperty("correlationId")
    private String mCorrelationId;

    @Override
    public String getCorrelationId() {
        return mCorrelationId;
    }

    @Override
    public String getEnvelope() {
        return mEnvelope;
    }

    @Override
    public boolean equals(Object other) {
        // Two envelopes are equal only when all four fields match, and Objects.equal counts two
        // nulls as a match.
        return this == other || ((other instanceof PlaybackEnvelopeData)
                && Objects.equal(this.mTitleId,((PlaybackEnvelopeData) other).mTitleId)
                && Objects.equal(this.mExpiryTimeMs,((PlaybackEnvelopeData) other).mExpiryTimeMs)
                && Objects.equal(this.mCorrelationId,((PlaybackEnvelopeData) other).mCorrelationId)
                && Objects.equal(this.mEnvelope,((PlaybackEnvelopeData) other).mEnvelope));
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so the two methods stay consistent.
        return Arrays.hashCode(
                new Object[] {mTitleId, mEnvelope, mExpiryTimeMs, mCorrelationId});
    }
}
