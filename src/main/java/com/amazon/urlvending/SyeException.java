/*
 * Holds the optional error message shared by exception value types: a subclass builder fills the
 * public message field, the constructor wraps it, and equals, hashCode and toString use only that
 * message.
 */
package com.amazon.urlvending;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.util.Arrays;

public abstract class SyeException {
    public final Optional<String> message;

    public SyeException(final Builder builder) {
        // A null message, as when the JSON field is missing or null, becomes Optional.absent().
        this.message = Optional.fromNullable(builder.message);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Any subclass passes this check, so subclasses test their own type before delegating
        // here.
        if (!(obj instanceof SyeException)) {
            return false;
        }
        SyeException other = (com.amazon.urlvending.SyeException)obj;
        return Objects.equal(this.message, other.message);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{
            this.message
        });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("message", message)
            .toString();
    }

    public abstract static class Builder {
        public String message;
    }
}
