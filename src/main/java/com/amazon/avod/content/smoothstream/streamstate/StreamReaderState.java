package com.amazon.avod.content.smoothstream.streamstate;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.FragmentStreamRequestResult;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;

/**
 * This lets a FragmentSource benefit from existing stream state
 */
public interface StreamReaderState {
    /**
     * Returns the current position which is being consumed by the reader
     */
    int getConsumptionHead();

    /**
     * Returns the fragment data for the provided chunk.
     */
    FragmentStreamRequestResult getFragment(SmoothStreamingURI streamChunkUri) throws ContentException;

    /**
     * After all usages of a given fragment have completed, this should be called to provide hints about
     * which cache entries can be retired
     */
    void releaseFragment(FragmentStreamRequestResult result);

    /**
     * Informs state of a particular playback position it needs to read.
     */
    void onSeek(long positionInNanoseconds);

    /**
     * Marks the given chunk as errored.
     */
    void markAsErrored(SmoothStreamingURI streamChunkUri);

    /**
     * Updates the state with a new live point
     */
    void notifyLivePointUpdated(long liveStartTimeNanoseconds);

    /**
     * Returns the duration of the contiguous block available after the given position
     */
    long getDurationAfterPositionInNanos(long startPositionInNanoseconds);

    /**
     * Determine the earliest time that a segment exists on the stream, regardless if it's contiguous with the current playback position.
     *
     * @return the uri that contains the earliest segment, or null if there are no segments currently available
     */
    SmoothStreamingURI getEarliestExistingUri();

    /**
     * Determine the latest time that a segment exists on the stream, regardless if it's contiguous with the current playback position.
     *
     * @return the uri that contains the latest segment, or null if there are no segments currently available
     */
    SmoothStreamingURI getLatestExistingUri();

    /**
     * Restricts segments from {@code startTimeNanos} on to be at most of the quality specified by
     * {@code allowedQualityLevel}.
     *
     * @param allowedQualityLevel quality to restrict to
     * @param startTimeNanos start time from which on the restriction should be applied
     */
    void restrictToQuality(QualityLevel allowedQualityLevel, long startTimeNanos);
}
