package com.amazon.avod.content.smoothstream.streamstate;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;

import java.util.AbstractMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

/**
 * {@link CachedContentView} is a sorted list of disjoint ranges representing downloaded content.
 * Ranges are sorted using natural ordering of the range's lower endpoints.
 *     Examples:
 *     [[1]]
 *     [[4], [20,31]]
 */
public class CachedContentView {

    /**
     * Kept sorted by lower endpoint with no overlaps. Neighbouring ranges may touch when their
     * qualities differ, because add() only merges ranges of the same quality.
     */
    public final List<EntryTuple> mRanges = new LinkedList<EntryTuple>();

    /* Key is QualityLevel that was used when downloading, Value is Range of chunk indexes */
    public static final class EntryTuple extends AbstractMap.SimpleEntry<QualityLevel, Range<Integer>> {
        public EntryTuple(final QualityLevel quality, final Range<Integer> range) {
            super(quality, range);
        }
    }

    public CachedContentView() {
    }

    /**
     * The list is sorted, so the scan stops at the first range that starts after the chunk.
     */
    public boolean contains(final int chunk) {
        for (final EntryTuple tuple : mRanges) {
            if (tuple.getValue().contains(chunk)) {
                return true;
            }

            if (tuple.getValue().lowerEndpoint() > chunk) {
                break;
            }
        }

        return false;
    }

    /**
     * Returns the range holding the chunk, widened across touching neighbours of any quality, or
     * null if no range holds it. Example: [1,3]q1, [4,6]q2, [7,9]q1 with chunk 5 gives [1,9].
     */
    public Range<Integer> getContainingRangeIgnoringQuality(final int chunk) {
        for (ListIterator<EntryTuple> it = mRanges.listIterator(); it.hasNext();) {
            final EntryTuple existingRange = it.next();
            int existingRangeLb = existingRange.getValue().lowerEndpoint();
            if (existingRangeLb > chunk) {
                break;
            }

            if (existingRange.getValue().contains(chunk)) {
                int startTime = existingRange.getValue().lowerEndpoint();
                int endTime = existingRange.getValue().upperEndpoint();

                //we go back to get the beginning of first range
                it.previous();

                // search backwards for any contiguous previous ranges
                while (it.hasPrevious()) {
                    // The earlier previous() stepped back over existingRange itself, so this
                    // returns the ranges before it.
                    final EntryTuple innerRange = it.previous();
                    if (!innerRange.getValue().contains(existingRangeLb - 1)) {
                        break;
                    }

                    startTime = innerRange.getValue().lowerEndpoint();
                    // Moving the lower bound lets the next step test adjacency against the widened
                    // start.
                    existingRangeLb = innerRange.getValue().lowerEndpoint();
                }

                //find our range again
                while (it.hasNext() && it.next() != existingRange);

                //  search forwards for any contiguous ranges that match
                while (it.hasNext()) {
                    // The search above leaves the cursor just past existingRange, so this starts
                    // at its successor.
                    final EntryTuple innerRange = it.next();
                    if (!innerRange.getValue().contains(endTime + 1)) {
                        break;
                    }

                    endTime = innerRange.getValue().upperEndpoint();
                }

                //create range representing our combined ranges
                return Range.closed(startTime, endTime);
            }
        }
        return null;
    }

    /**
     * Walks the whole linked list to reach the last range. Throws IllegalStateException when
     * empty.
     */
    public int getMax() {
        Preconditions.checkState(!isEmpty(), "Can't getMax() when isEmpty()!");

        EntryTuple maxRange = null;
        for (final ListIterator<EntryTuple> it = mRanges.listIterator(); it.hasNext();) {
            maxRange = it.next();
        }

        return maxRange.getValue().upperEndpoint();
    }

    public int getMin() {
        Preconditions.checkState(!isEmpty(), "Can't getMin() when isEmpty()!");

        return mRanges.get(0).getValue().lowerEndpoint();
    }

    public boolean isEmpty() {
        return mRanges.isEmpty();
    }

    /**
     * Qualities match by bitrate only, so two different levels with equal bitrate count as the
     * same. Null matches only null.
     */
    public final boolean isSameQualityLevel(final QualityLevel qualityOne, final QualityLevel qualityTwo) {
        if (qualityOne == qualityTwo || (qualityOne == null && qualityTwo == null)) {
            return true;
        }
        return qualityOne != null && qualityTwo != null && qualityOne.getBitrate() == qualityTwo.getBitrate();
    }

    /**
     * A chunk that is already covered is left unchanged, even if its quality differs. Example:
     * [1,3]q, [5,7]q plus chunk 4 at q first extends to [4,7], then merges into [1,7].
     */
    public void add(final int chunk, final QualityLevel qualityLevel) {
        //If (chunk number + 1) is equal to the next start chunk number of the same quality, just move the lb to (chunk number)
        //If (chunk number - 1) is equal to the previous end chunk number of the same quality, just move the ub to (chunk number)
        //If a range was extended and now touches its neighbour of the same quality, combine the ranges.
        //if the quality of the chunk just downloaded was different, preserve it in another range.
        EntryTuple previousRange = null;
        EntryTuple existingRange = null;
        final ListIterator<EntryTuple> it = mRanges.listIterator();
        while (it.hasNext()) {
            previousRange = existingRange;
            existingRange = it.next();
            if (existingRange.getValue().contains(chunk)) {
                // Already present
                return;
            }

            // Skip ranges starting before the chunk. The first range that is not skipped starts
            // after it, so existingRange is the right neighbour and previousRange the left.
            if (existingRange.getValue().lowerEndpoint() < chunk) {
                continue;
            }

            boolean extended = false;
            int existingRangeLb = existingRange.getValue().lowerEndpoint();
            if (existingRangeLb == chunk + 1 && isSameQualityLevel(qualityLevel, existingRange.getKey())) {
                existingRange.setValue(Range.closed(chunk, existingRange.getValue().upperEndpoint()));
                extended = true;
            } else if (previousRange != null && previousRange.getValue().upperEndpoint() == chunk - 1
                    && isSameQualityLevel(qualityLevel, previousRange.getKey())) {
                previousRange.setValue(Range.closed(previousRange.getValue().lowerEndpoint(), chunk));
                extended = true;
            } else {
                // Step back so the single-chunk range is inserted before existingRange, which
                // keeps the list sorted.
                it.previous();
                it.add(new EntryTuple(qualityLevel, Range.closed(chunk, chunk)));
            }

            // it.remove() drops existingRange, the element last returned by next(), after its
            // chunks have moved into previousRange.
            if (extended && previousRange != null &&
                previousRange.getValue().upperEndpoint() + 1 >= existingRange.getValue().lowerEndpoint() &&
                isSameQualityLevel(existingRange.getKey(), previousRange.getKey())) {
                // Combine ranges
                previousRange.setValue(Range.closed(previousRange.getValue().lowerEndpoint(), existingRange.getValue().upperEndpoint()));
                // Now that it's been merged, remove the duplicate
                it.remove();
            }
            return;
        }

        // The chunk lies after all existing ranges
        if (existingRange != null && existingRange.getValue().upperEndpoint() == chunk - 1 &&
            isSameQualityLevel(qualityLevel, existingRange.getKey())) {
            // An empty list or a non-adjacent or different-quality tail falls through to an append
            // at the end, since the iterator is exhausted.
            existingRange.setValue(Range.closed(existingRange.getValue().lowerEndpoint(), chunk));
        } else {
            it.add(new EntryTuple(qualityLevel, Range.closed(chunk, chunk)));
        }
    }

    /**
     * Removes all chunks from {@code startChunk} on that were downloaded with a higher bitrate than
     * {@code qualityLevel}, and returns them.
     *
     * @param qualityLevel quality whose bitrate must not be exceeded
     * @param startChunk the start chunk for which the restriction is applied
     * @return the ranges that got removed, with their qualities
     */
    public ImmutableList<EntryTuple> restrictToQuality(final QualityLevel qualityLevel, final int startChunk) {
        // Ranges without a quality, ranges at or below the bitrate, and ranges ending before
        // startChunk stay. Example: [2,9] above the bitrate with startChunk 5 keeps [2,4] and
        // returns [5,9].
        Objects.requireNonNull(qualityLevel);
        Preconditions.checkArgument(startChunk >= 0);

        final ImmutableList.Builder<EntryTuple> postRestrictionRanges = new ImmutableList.Builder<EntryTuple>();

        for (final ListIterator<EntryTuple> it = mRanges.listIterator(); it.hasNext();) {
            final EntryTuple current = it.next();
            final QualityLevel currentQualityLevel = current.getKey();
            if (currentQualityLevel == null) {
                // Chunks without a quality are not affected
                continue;
            } else if (currentQualityLevel.getBitrate() <= qualityLevel.getBitrate()) {
                // Valid quality levels have lower or equal bitrate
                continue;
            }

            // Ranges with chunks currently downloaded with higher bitrate than restricted quality bitrate are affected

            if (current.getValue().contains(startChunk)) {
                // The range containing the startChunk is affected
                // Lets split the range into two subranges
                final int lowerEndpoint = current.getValue().lowerEndpoint();
                final int upperEndpoint = current.getValue().upperEndpoint();
                final QualityLevel oldQualityLevel = current.getKey();

                // A prefix here would be Range.closed(lb, lb - 1), which Guava rejects, so the
                // whole range is removed instead.
                if (lowerEndpoint == startChunk) {
                    // The whole range is affected, drop it
                    it.remove();
                } else {
                    // The affected range is prefixed with one or more chunks that are unaffected. We write the prefix back.
                    current.setValue(Range.closed(lowerEndpoint, startChunk - 1));
                }

                // This range is restricted
                final EntryTuple entryTuple = new EntryTuple(oldQualityLevel, Range.closed(startChunk, upperEndpoint));
                postRestrictionRanges.add(entryTuple);
            } else {
                if (current.getValue().lowerEndpoint() > startChunk) {
                    // We're completely after the startChunk, mark as no longer available
                    it.remove();
                    // The removed tuple itself is returned, not a copy.
                    postRestrictionRanges.add(current);
                }
            }
        }

        return postRestrictionRanges.build();
    }
}
