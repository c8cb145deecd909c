package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.media.TimeSpan;
import com.google.common.collect.Range;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Util class with helpers for the timeline vectors for absolute/relative scale to be used by scale bar.
 * It also has method to do conversion between absolute to realtive scale.
 */
public class ServerInsertedTimelineManagerUtil {

    /**
     * The relative range is closed so a zero-length point such as [600, 600] still contains 600. A
     * closed-open range of zero length would contain nothing.
     */
    public static ServerInsertedTimelineVector createAdContentVector(final long absoluteStartTime, final long absoluteEndTime, final long relativeStartTime, final long relativeEndTime) {
        return new ServerInsertedTimelineVector(Range.closedOpen(absoluteStartTime, absoluteEndTime), Range.closed(relativeStartTime, relativeEndTime),
                ServerInsertedTimelineVectorType.AD);

    }

    /**
     * Returns 0 for an empty list, so the first vector built starts at absolute 0.
     */
    public static long getLastVectorAbsoluteEndPosition(final List<ServerInsertedTimelineVector> timelineVectors) {
        return timelineVectors.size() > 0 ? timelineVectors.get(timelineVectors.size() - 1).mVectorAbsoluteRange.upperEndpoint() : 0;

    }

    /**
     * Converts an absolute position to its normalised relative position.
     * @return relative position for any absolute position
     */
    public static long getNormalisedRelativePosition(@Nonnull final List<ServerInsertedTimelineVector> vectors, final long absolutePosition) {

        // Vectors are in timeline order and their absolute ranges do not overlap, so the first
        // match is the only one.
        for (final ServerInsertedTimelineVector vector : vectors) {
            if (vector.mVectorAbsoluteRange.contains(absolutePosition)) {
                if (vector.mTimelineItemType == ServerInsertedTimelineVectorType.AD) {
                    // Any position inside an adbreak maps to the end of its relative range.
                    return vector.mVectorRelativeRange.upperEndpoint();
                }
                // Offset within the vector, shifted onto the relative scale.
                long positionInVector = absolutePosition - vector.mVectorAbsoluteRange.lowerEndpoint();
                long relativePlaybackPosition = vector.mVectorRelativeRange.lowerEndpoint() + positionInVector;
                return relativePlaybackPosition;
            }
        }
        // Callers catch this and fall back to the unconverted position.
        String msg = String.format("getRelativePositionGeneric: Encountered invalid playback position %s, that's not part of any absolute scale", new TimeSpan(absolutePosition));
        throw new IllegalArgumentException(msg);

    }

    /**
     * Find out the absolute position pts for any give relative position pts.
     */
    public static long getPlaybackAbsolutePositionForRelativePosition(@Nonnull final List<ServerInsertedTimelineVector> vectors, long relativePosition,
                                                                      @Nonnull final ServerInsertedTimelineVectorType timelineVectorType) {
        for (final ServerInsertedTimelineVector vector : vectors) {
            Range<Long> vectorRelativeRange = vector.mVectorRelativeRange;
            // Filtering by type matters at boundaries: relative 600 s is both an ad point and the
            // start of the next main vector.
            if (vector.mTimelineItemType ==  timelineVectorType && vectorRelativeRange.contains(relativePosition)) {
                // Offset within the vector, shifted onto the absolute scale.
                final long relativeStartPosition = vectorRelativeRange.lowerEndpoint();
                final long durationOffset = relativePosition - relativeStartPosition;
                long absolutePosition = vector.mVectorAbsoluteRange.lowerEndpoint() + durationOffset;
                return absolutePosition;
            }
        }
        String msg = String.format("getAbsolutePositionForRelativePosition: Encountered invalid playback position %s, that's not part of any relative scale",
                new TimeSpan(relativePosition));
        throw new IllegalArgumentException(msg);
    }
}
