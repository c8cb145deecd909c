/*
 * Shared base for URL vending error responses, holding message and debInfo as Optionals copied
 * from a Builder that each subclass extends. equals, hashCode and toString all use just these two
 * fields.
 */
package com.amazon.urlvending;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Common fields of URL vending error responses.
 */
public abstract class UrlVendingBaseException {
    /**
     * Abstract, so only subclass builders can be created. A null field here becomes absent in the
     * built object.
     */
    public static abstract class Builder
    {
        public String message;
        public ImmutableMap<String, ImmutableList<DebStep>> debInfo;
    }

    @Nullable
    public final Optional<String> message;

    @Nullable
    public final Optional<ImmutableMap<String, ImmutableList<DebStep>>> debInfo;



    /**
     * fromNullable turns a null Builder field into Optional.absent(), so these fields are never
     * null after construction.
     */
    public UrlVendingBaseException(@Nonnull final Builder builder) {
        message = Optional.fromNullable(builder.message);
        debInfo = Optional.fromNullable(builder.debInfo);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof UrlVendingBaseException)) {
            return false;
        }
        final UrlVendingBaseException other = (UrlVendingBaseException)obj;
        // Compares only message and debInfo, whatever the concrete subclass of obj.
        return Objects.equal(this.message, other.message)
                    && Objects.equal(this.debInfo, other.debInfo);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal objects hash alike.
        return Arrays.hashCode(new Object[] {
                    this.message,
                    this.debInfo
                });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("message", this.message);
        toStringHelper.add("debInfo", this.debInfo);
        return toStringHelper.toString();
    }
}
