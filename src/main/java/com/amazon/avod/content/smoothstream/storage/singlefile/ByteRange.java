package com.amazon.avod.content.smoothstream.storage.singlefile;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Map;

/**
 * Represents byte range [start, end]
 */
public class ByteRange {

    /**
     * Both bounds are inclusive and are stored in JSON as "start" and "end".
     */
    @JsonProperty("start")
    private final long mStart;
    @JsonProperty("end")
    private final long mEnd;

    /**
     * @param start non-negative, start <= end
     * @param end non-negative, end >= start
     * @throws IllegalArgumentException for impossible ranges
     */
    @JsonCreator
    public ByteRange(@JsonProperty("start") long start, @JsonProperty("end") long end) {
        Preconditions.checkArgument(start >= 0, "start should be non-negative");
        Preconditions.checkArgument(end >= 0, "end should be non-negative");
        // An empty range cannot be built: since both ends are inclusive, the smallest range is one
        // byte, such as [5,5].
        Preconditions.checkArgument(start <= end, "end should be greater or equal to start");
        mStart = start;
        mEnd = end;
    }

    public static ByteRange fromSmoothStreamingURI(final SmoothStreamingURI ssu) {
        Preconditions.checkNotNull(ssu, "ssu");
        final Map<String, String> headers = ssu.getDownloadHeaders();
        // Takes the value of the "Range" download header. If the header is absent, get returns
        // null and fromString throws NullPointerException.
        final String byteRange = headers.get("Range");
        return fromString(byteRange);
    }

    /**
     * @param byteRange formatted [start]-[end]
     * @return ByteRange(start,end)
     * @throws NullPointerException if byteRange is null
     * @throws IllegalArgumentException if byteRange is not correctly formatted
     */
    public static ByteRange fromString(String byteRange) {
        Preconditions.checkNotNull(byteRange, "byteRange");
        // "bytes=100-199" splits into "bytes=100" and "199". An open-ended "100-" gives a single
        // part because split drops trailing empty strings, so it fails the check below.
        final String[] parts = byteRange.split("-");
        Preconditions.checkArgument(parts.length == 2, "byte range should contain only one '-' character");

        // Only digits are kept, so a prefix like "bytes=" is dropped. A part with no digits leaves
        // "", and parseLong throws NumberFormatException, which is an IllegalArgumentException.
        final String rangeStart = CharMatcher.digit().retainFrom(parts[0]);
        final String rangeEnd = CharMatcher.digit().retainFrom(parts[1]);

        return new ByteRange(Long.parseLong(rangeStart), Long.parseLong(rangeEnd));
    }

    /**
     * Does this range contain the other completely? (Equal matches)
     */
    public boolean contains(ByteRange other) {
        Preconditions.checkNotNull(other, "range");
        // Equal ranges contain each other.
        return mEnd >= other.mEnd && mStart <= other.mStart;
    }

    /**
     * Check is range is equivalent by comparing start and end of each range
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        ByteRange range = (ByteRange) other;
        return mStart == range.mStart && mEnd == range.mEnd;
    }

    public long getEnd() {
        return mEnd;
    }

    public long getSizeBytes() {
        // Inclusive ends: [0,0] is 1 byte and [100,199] is 100 bytes.
        return mEnd - mStart + 1;
    }

    public long getStart() {
        return mStart;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares.
        return Arrays.hashCode(new Object[]{mStart, mEnd});
    }

    /**
     * TOUCHING IS NOT INTERSECTING.  Works properly when other.start == this.end or when other.end == this.start
     *
     * @param other range to compare with
     * @return Does this range share at least one byte with the other?
     */
    public boolean intersect(ByteRange other) {
        Preconditions.checkNotNull(other, "range");
        // [0,9] and [9,20] share byte 9 and intersect; [0,9] and [10,20] do not.
        return mStart <= other.mEnd && other.mStart <= mEnd;
    }

    /**
     * TOUCHING IS SEEN AS INTERSECTING.  Works properly when other.start == this.end + 1 or when other.end == this.start - 1
     *
     * @param other range to compare with
     * @return Does this range intersect or touch the other?
     */
    public boolean intersectOrTouching(ByteRange other) {
        Preconditions.checkNotNull(other, "range");
        // [0,9] and [10,20] touch and return true; [0,9] and [11,20] leave byte 10 uncovered and
        // return false.
        return mStart <= other.mEnd + 1 && other.mStart <= mEnd + 1;
    }

    /**
     * @param other range that must intersect or touch this one
     * @return merge of the other range in this range with respect to the intersection
     */
    public ByteRange merge(ByteRange other) {
        // A gap between the ranges throws IllegalArgumentException. [0,9] merged with [10,20]
        // gives [0,20].
        Preconditions.checkArgument(intersectOrTouching(other), "range");
        return new ByteRange(Math.min(mStart, other.mStart), Math.max(mEnd, other.mEnd));
    }
}
