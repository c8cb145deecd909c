/*
 * Record request input carrying a list of titles to record. BaseInput.Generator serializes it,
 * writing the list under titles through the ListGenerator held by this class's Generator.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.ListGenerator;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;

/**
 * Input for record
 */
public class RecordInput extends BaseInput {
    /**
     * list of titles to record
     */
    public ImmutableList<OnDeviceDownloadToRecord> titles;

    /**
     * Indicates whether some other object is "equal to" this one.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RecordInput)) {
            return false;
        }

        final RecordInput that = (RecordInput)obj;
        // super.equals only confirms the other object is a BaseInput, so equality rests on titles.
        // The lists match element by element, in order, via OnDeviceDownloadToRecord.equals.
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
        return Arrays.hashCode(new Object[] {super.hashCode(), null});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("titles", null);
        return toStringHelper.toString();
    }

    public static class Generator extends BaseInput.Generator {

        /**
         * Every list element is written by one shared OnDeviceDownloadToRecord.Generator.
         */
        public final ListGenerator<OnDeviceDownloadToRecord> mOnDeviceDownloadToRecordListTypeGenerator = new ListGenerator<>(new OnDeviceDownloadToRecord.Generator());
    }
}
