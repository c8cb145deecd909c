/*
 * One mutex guards all the state, so download threads and checking threads always see a consistent
 * pair of times. onFragmentDownloaded moves each stream's newest time forward, and shouldDownload
 * compares a fragment against the other stream. onSeeked clears both times and records the seek
 * point as the fallback reference.
 */
package com.amazon.avod.content.dash.quality.downloading.downloadsynchronizer;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

/**
 * Holds back whichever of audio and video runs ahead: a fragment of one stream waits while it is
 * the configured delta or more ahead of the newest downloaded fragment of the other stream, or of
 * the seek point before the other stream has downloaded any.
 */
public class BidirectionalAudioVideoSynchronizer implements DownloadSynchronizer {
    private final Object mMutex = new Object();
    /**
     * The value -1 means no fragment of that stream has been downloaded since construction or
     * since the last seek.
     */
    private long mLastVideoPresentationTimeInNanos = -1;
    private long mLastAudioPresentationTimeInNanos = -1;
    /**
     * Seek position, -1 until the first seek; it is consulted only while the other stream has no
     * downloaded fragment.
     */
    private long mResumeTimeNanos = -1;
    private final long mMaxDeltaInNanos;

    public BidirectionalAudioVideoSynchronizer(final int deltaTimeInSeconds) {
        // Zero or negative deltas are rejected with IllegalArgumentException; a delta of 3 seconds
        // becomes 3,000,000,000 ns.
        Preconditions.checkArgument(deltaTimeInSeconds > 0, "delta time should be greater than 0");
        mMaxDeltaInNanos = TimeSpan.fromSeconds(deltaTimeInSeconds).mTimeNanoSeconds;
    }

    @Override
    public void onFragmentDownloaded(final SmoothStreamingURI fragment) {
        synchronized (mMutex) {
            // Init fragments are ignored, so they never move either time.
            if (fragment.isInitFragment()) {
                return;
            }
            final long presentationTime = fragment.getPresentationTimeInNanos();
            if (fragment.isVideo()) {
                // Taking the max keeps the time from moving back when fragments finish out of
                // order.
                mLastVideoPresentationTimeInNanos = Math.max(mLastVideoPresentationTimeInNanos, presentationTime);
            } else if (fragment.isAudio()) {
                mLastAudioPresentationTimeInNanos = Math.max(mLastAudioPresentationTimeInNanos, presentationTime);
            }
        }
    }

    @Override
    public boolean shouldDownload(final SmoothStreamingURI fragment) {
        synchronized (mMutex) {
            // Init fragments and streams other than audio and video are never held back.
            if (fragment.isInitFragment() || !(fragment.isVideo() || fragment.isAudio())) {
                return true;
            }
            long otherStreamTime = fragment.isVideo() ? mLastAudioPresentationTimeInNanos : mLastVideoPresentationTimeInNanos;
            if (otherStreamTime == -1) {
                otherStreamTime = mResumeTimeNanos;
            }
            // Example: with a 10 s delta and the newest audio at 20 s, a video fragment at 29 s
            // goes ahead (9 < 10) and one at 30 s waits; with no reference at all, nothing is held
            // back.
            return otherStreamTime == -1 || fragment.getPresentationTimeInNanos() - otherStreamTime < mMaxDeltaInNanos;
        }
    }

    @Override
    public void onSeeked(final long playbackPosition) {
        synchronized (mMutex) {
            mLastVideoPresentationTimeInNanos = -1;
            mLastAudioPresentationTimeInNanos = -1;
            // Both streams restart from the seek point, and each is measured against it until the
            // other stream downloads a fragment.
            mResumeTimeNanos = playbackPosition;
        }
    }
}
