/*
 * Immutable base value for a response holding an optional age band string, built from a mutable
 * Builder that subclasses extend; equals, hashCode and toString all use that single field.
 */
package com.amazon.atv.parentalcontrols;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Response carrying the active age band.
 */
public abstract class AgeBandResponse {
            /**
     * The active age band, if present.
     */
    public final Optional<String> activeAgeBand;
    
    /**
     * Null in the builder becomes an absent Optional, so activeAgeBand itself is never null.
     */
    public AgeBandResponse(@Nonnull final Builder builder) {
        activeAgeBand = Optional.fromNullable(builder.activeAgeBand);
    }

    
    @Override
    public boolean equals(@Nullable final Object other) {
        if (other == this) {
            return true;
        }
        // Checks against the abstract base type, so any two subclass instances with an equal
        // activeAgeBand are equal.
        if (!(other instanceof AgeBandResponse)) { return false; }

        final AgeBandResponse that = (AgeBandResponse)other;
        return Objects.equal(this.activeAgeBand, that.activeAgeBand);
    }

    
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{activeAgeBand});
    }

    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("activeAgeBand", activeAgeBand)
            .toString();
    }

    
    public static abstract class Builder {
                public String activeAgeBand;
    }
}
