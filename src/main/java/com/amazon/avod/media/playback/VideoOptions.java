/*
 * Holds the per-player configuration: an optional offer type, a required session-context map and
 * an optional client id, fixed when constructed. Instances come from one of the two constructors
 * or from the Builder, which fills only the session context. Equality and hashing cover only the
 * offer type and session context.
 */
package com.amazon.avod.media.playback;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * An immutable descriptor of the {@link VideoPlayer}'s configuration. These values control
 * playout behavior and are constant throughout the lifecycle of the player.
 */
public class VideoOptions {
    /**
     * May be null; the Builder always leaves it null.
     */
    @Nullable
    public final String mOfferType;

    /**
     * Never null, because the constructor rejects a null map; the map is stored as passed, with no
     * copy taken here.
     */
    @Nonnull
    public final Map<String, String> mSessionContext;

    /**
     * The id of the client playing, which per-client playback configs are keyed on; null when unknown.
     */
    @Nullable
    public final String mClientId;

    public VideoOptions(@Nullable final String offerType,
                        @Nonnull final Map<String, String> sessionContext) {
        // Delegates with a null client id, so options made this way have no client id.
        this(offerType, sessionContext, null);
    }

    public VideoOptions(@Nullable final String offerType,
                        @Nonnull final Map<String, String> sessionContext,
                        @Nullable final String clientId) {
        mOfferType = offerType;
        mClientId = clientId;
        // A null map throws NullPointerException here, after the other two fields have already
        // been assigned.
        Preconditions.checkNotNull(sessionContext, "sessionContext");
        mSessionContext = sessionContext;
    }

    @Override
    public boolean equals(final Object o) {
        // The instanceof test is also false for null, so the separate null check only
        // short-circuits.
        if (o == null || !(o instanceof VideoOptions)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        final VideoOptions other = (VideoOptions)o;
        // mClientId is not compared, so two options that differ only in client id are equal.
        return Objects.equal(mOfferType, other.mOfferType)
                && Objects.equal(mSessionContext, other.mSessionContext);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal options get equal hash codes.
        return Arrays.hashCode(new Object[] {mOfferType, mSessionContext});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(VideoOptions.class)
                .add("mOfferType", mOfferType)
                .add("mSessionContext", mSessionContext)
                .toString();
    }

    @NotThreadSafe
    public static final class Builder {

        /**
         * Defaults to an empty map, so a Builder built without setSessionContext still passes the
         * constructor's null check.
         */
        @Nonnull
        public Map<String, String> mSessionContext = Collections.emptyMap();

        /**
         * Private, so builders are only obtained through newBuilder().
         */
        private Builder() {}

        @Nonnull
        public Builder setSessionContext(@Nonnull final Map<String, String> sessionContext) {
            mSessionContext = Preconditions.checkNotNull(sessionContext, "sessionContext");
            return this;
        }

        @Nonnull
        public VideoOptions build() {
            // Always passes a null offer type and, through the two-argument constructor, a null
            // client id.
            return new VideoOptions(null, mSessionContext);
        }
    }

    @Nonnull
    public static Builder newBuilder() {
        return new Builder();
    }

}
