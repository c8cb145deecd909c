/*
 * Immutable base value for a request naming an optional profile identifier, copied from a mutable
 * Builder that subclasses extend; equality, hashing and the string form all use that one field.
 */
package com.amazon.atv.parentalcontrols;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Request carrying the profile whose age band is asked for.
 */
public abstract class AgeBandRequest {
            /**
     * Identifier for a profile on the server.
     */
    public final Optional<String> profileACI;
    
    /**
     * A null builder field yields Optional.absent(), so profileACI is never null.
     */
    public AgeBandRequest(@Nonnull final Builder builder) {
        profileACI = Optional.fromNullable(builder.profileACI);
    }

    
    @Override
    public boolean equals(@Nullable final Object other) {
        if (other == this) {
            return true;
        }
        // Checks against the abstract base, so instances of two different subclasses with equal
        // profileACI compare equal.
        if (!(other instanceof AgeBandRequest)) { return false; }

        final AgeBandRequest that = (AgeBandRequest)other;
        return Objects.equal(this.profileACI, that.profileACI);
    }

    
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{profileACI});
    }

    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("profileACI", profileACI)
            .toString();
    }

    
    public static abstract class Builder {
                public String profileACI;
    }
}
