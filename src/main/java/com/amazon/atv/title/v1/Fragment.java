package com.amazon.atv.title.v1;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for all fragments.  A fragment contains a distinct subset of {@code Title} data.
 */
public abstract class Fragment {
    /**
     * Version of the schema that this fragment conforms to.
     */
    @Nonnull
    public final String version;

    /**
     * The fragment data are valid until the given time.
     */
    @Nonnull
    public final Optional<String> validUntil;

    /**
     * <tt>Builder</tt> base class that can be extended for concrete <tt>Fragments</tt>.
     */
    public abstract static class Builder {
        /**
         * Nullable only while building; the constructor requires it.
         */
        @Nullable
        public String version;
        @Nullable
        public String validUntil;
    }

    public Fragment(@Nonnull final Builder builder) {
        // Fails fast: a missing version throws NullPointerException with this message, so version
        // is never null on a built Fragment.
        version = Preconditions.checkNotNull(builder.version, "Unexpected null field: version");
        // Absent when the builder left it null, so the field itself is never null.
        validUntil = Optional.fromNullable(builder.validUntil);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) { return Boolean.TRUE; }
        if (!(o instanceof Fragment)) { return Boolean.FALSE; }
        Fragment other = (Fragment) o;
        return Objects.equal(version, other.version)
            && Objects.equal(validUntil, other.validUntil);
    }

    @Override
    public int hashCode() {
        // version is non-null and validUntil is an Optional, so no array element is null.
        return Arrays.hashCode(new Object[]{version, validUntil});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("version", version)
            .add("validUntil", validUntil)
            .toString();
    }

}
