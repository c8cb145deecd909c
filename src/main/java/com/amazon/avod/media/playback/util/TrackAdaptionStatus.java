/*
 * Mutable result of one sample adaption, which a TrackAdapter fills in through set.
 * AudioTrackAdapter passes a null error on success, the failure error when the destination is too
 * small, and -1 for the fragment size and NAL size.
 */
package com.amazon.avod.media.playback.util;

import com.amazon.avod.playback.PlaybackException;

/**
 * Contains the status of TrackAdaption
 */
public class TrackAdaptionStatus {
    public PlaybackException.PlaybackError mPlaybackError;
    public long mBytesWritten;
    public long mFragmentBufferSize;
    public long mSrcBufferRemaining;
    public long mDstBufferRemaining;
    public long mNALSampleSize;

    /**
     * Overwrites all six fields at once and returns this, so one instance can be reused and calls
     * can be chained.
     */
    public TrackAdaptionStatus set(final PlaybackException.PlaybackError badSamplePlaybackError, final long bytesWritten,
        final   long fragmentBufferLength, final long srcBufferRemaining, final long dstBufferRemaining, final long naLSampleSize) {
        mPlaybackError = badSamplePlaybackError;
        mBytesWritten = bytesWritten;
        mFragmentBufferSize = fragmentBufferLength;
        mSrcBufferRemaining = srcBufferRemaining;
        mDstBufferRemaining = dstBufferRemaining;
        mNALSampleSize = naLSampleSize;

        return this;
    }
}
