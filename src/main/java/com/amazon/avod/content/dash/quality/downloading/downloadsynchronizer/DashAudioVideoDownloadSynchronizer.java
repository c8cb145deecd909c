/*
 * Keeps audio fragment downloads from running more than a fixed time window ahead of the
 * downloaded video. Each downloaded video media fragment can raise a high-water mark of
 * presentation time, and a seek clears that mark and records the resume position. shouldDownload
 * checks each audio media fragment against the mark, or against the resume position when no video
 * has arrived since the seek. All three methods read and write the two time fields only while
 * holding mMutex.
 */
package com.amazon.avod.content.dash.quality.downloading.downloadsynchronizer;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

public class DashAudioVideoDownloadSynchronizer implements DownloadSynchronizer {
    public final Object mMutex = new Object();
    /**
     * -1 means no video media fragment has been recorded since construction or since the last
     * seek.
     */
    public long mLastVideoFragmentDownloadedPresentationTimeInNanos = -1;
    public long mResumeTimeNanos = -1;
    public final long mMaxDeltaInNanos;

    public DashAudioVideoDownloadSynchronizer(long deltaTimeInSeconds) {
        Preconditions.checkArgument(deltaTimeInSeconds > 0, "delta time should be greater than 0");
        // The window is converted to nanoseconds once, so every later comparison uses plain
        // nanosecond arithmetic.
        this.mMaxDeltaInNanos = TimeSpan.fromSeconds(deltaTimeInSeconds).mTimeNanoSeconds;
    }

    @Override // com.amazon.avod.content.dash.quality.downloading.downloadsynchronizer.DownloadSynchronizer
    public void onFragmentDownloaded(SmoothStreamingURI streamingUri) {
        synchronized (this.mMutex) {
            long presentationTime = streamingUri.getPresentationTimeInNanos();
            if (streamingUri.isVideo() && !streamingUri.isInitFragment()) {
                // Only a later time moves the mark, so an earlier fragment that finishes late
                // never pulls it back.
                if (presentationTime > this.mLastVideoFragmentDownloadedPresentationTimeInNanos) {
                    this.mLastVideoFragmentDownloadedPresentationTimeInNanos = presentationTime;
                }
            }
        }
    }

    @Override // com.amazon.avod.content.dash.quality.downloading.downloadsynchronizer.DownloadSynchronizer
    public void onSeeked(long seekTimeNanos) {
        synchronized (this.mMutex) {
            // Clearing the mark stops pre-seek video positions from gating audio; the seek time
            // stands in until new video arrives.
            this.mLastVideoFragmentDownloadedPresentationTimeInNanos = -1;
            this.mResumeTimeNanos = seekTimeNanos;
        }
    }

    @Override // com.amazon.avod.content.dash.quality.downloading.downloadsynchronizer.DownloadSynchronizer
    public boolean shouldDownload(SmoothStreamingURI nextFragmentStreamingUri) {
        synchronized (this.mMutex) {
            if (!nextFragmentStreamingUri.isAudio() || nextFragmentStreamingUri.isInitFragment()) {
                return true;
            }
            long presentationTime = nextFragmentStreamingUri.getPresentationTimeInNanos();
            long lastVideoFragmentDownloadedPresentationTimeInNanos = this.mLastVideoFragmentDownloadedPresentationTimeInNanos;
            if (lastVideoFragmentDownloadedPresentationTimeInNanos == -1) {
                lastVideoFragmentDownloadedPresentationTimeInNanos = this.mResumeTimeNanos;
            }
            if (lastVideoFragmentDownloadedPresentationTimeInNanos == -1) {
                return true;
            }
            // With a 10 s window the limit is 10,000,000,000 ns: last video at 20 s lets audio at
            // 29 s through, while audio at 30 s is held back because the test is strictly
            // less-than.
            return presentationTime - lastVideoFragmentDownloadedPresentationTimeInNanos < this.mMaxDeltaInNanos;
        }
    }
}
