/*
 * Release request input holding a required list of titles to remove, built from a Builder whose
 * list must be non-null. BaseInput.Generator serializes it as {"titles":[...]}, writing each entry
 * through the OnDeviceDownloadToRemove generator held here.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.ListGenerator;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;

/**
 * Input data for release.
 */
public class ReleaseInput extends BaseInput {
    /**
     * list of titles to release
     */
    public final ImmutableList<OnDeviceDownloadToRemove> titles;

    public ReleaseInput(final Builder builder) {
        // An empty list passes this check; only null is rejected, with a NullPointerException
        // naming titles.
        this.titles = Preconditions.checkNotNull(builder.titles, "Unexpected null field: titles");
    }

    /**
     * The titles field is unchecked until it reaches the constructor.
     */
    public static class Builder extends BaseInput.Builder {
        /**
         * The value to put in <code>titles</code>.
         */
        public ImmutableList<OnDeviceDownloadToRemove> titles;
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ReleaseInput)) {
            return false;
        }

        final ReleaseInput that = (ReleaseInput)obj;
        // The super call accepts any BaseInput, so two inputs are equal exactly when their lists
        // hold equal entries in the same order.
        if (!super.equals(that)
             || !Objects.equal(this.titles, that.titles)) {
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Combines the class-based base hash with the list's hash, matching the fields that equals
        // checks.
        return Arrays.hashCode(new Object[] {super.hashCode(), titles});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("titles", titles);
        return toStringHelper.toString();
    }

    public static class Generator extends BaseInput.Generator {

        public final ListGenerator<OnDeviceDownloadToRemove> mOnDeviceDownloadToRemoveListTypeGenerator = new ListGenerator<>(new OnDeviceDownloadToRemove.Generator());
    }
}
