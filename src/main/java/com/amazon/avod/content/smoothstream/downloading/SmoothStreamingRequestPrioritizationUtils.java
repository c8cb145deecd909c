package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.media.downloadservice.DownloadRequestPriority;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Owns the logic to dictate priority of a {@link DownloadRequest} for SmoothStreaming.
 */
public class SmoothStreamingRequestPrioritizationUtils {

    public final PriorityTier mLiveCachePriorityTier;

    public SmoothStreamingRequestPrioritizationUtils(@Nonnull final SmoothStreamingPlaybackConfig config) {
        final PriorityTier liveCachePriorityTier = config.mLiveCacheRequestPriorityTier.getValue();
        // Checked here so a missing config tier fails at construction instead of during a
        // LIVE_CACHE priority computation.
        Preconditions.checkNotNull(liveCachePriorityTier, "liveCachePriorityTier");
        mLiveCachePriorityTier = liveCachePriorityTier;
    }

    public DownloadRequestPriority computeFragmentPriority(final ContentSessionType sessionType,
                                                    final SmoothStreamingURI currentUri,
                                                    long playPositionInNanoseconds) {
        // Duration is truncated to whole seconds before it is multiplied by the bitrate. For
        // example, a 2.5 s fragment with bitrate 3,000,000 gives 2 × 3,000,000 = 6,000,000 bits
        // before conversion to bytes. Fragments under one second estimate 0.
        final int expectedDataSize = (int) DataUnit.BITS.toBytes(TimeUnit.NANOSECONDS.toSeconds(currentUri.getDurationInNanos()) * currentUri.mQuality.getBitrate());
        return computePriority(sessionType, currentUri, playPositionInNanoseconds, expectedDataSize);
    }

    /**
     * @param sessionType the type of the session the request belongs to.
     * @param currentUri the fragment whose media stream position is used, or null when it is unknown.
     * @param playPositionInNanoseconds the current play position.
     * @param expectedDownloadSize the expected size of the download in bytes.
     */
    public DownloadRequestPriority computePriority(
            final ContentSessionType sessionType,
            final SmoothStreamingURI currentUri,
            long playPositionInNanoseconds,
            final int expectedDownloadSize) {

        final long powerTime;

        if(currentUri == null || currentUri.isInitFragment() || currentUri.mIsPsshFragment) {
            //media stream position of this fragment is unknown/irrelevant; these get the highest priority
            powerTime = 0;
        } else {
            final long fragmentStart = currentUri.getPresentationTimeInNanos();
            final long fragmentDuration = currentUri.getDurationInNanos();
            // A position equal to fragmentEnd is not treated as old; it falls into the
            // current-fragment branch.
            final long fragmentEnd = fragmentStart + fragmentDuration;
            // fragments with lowest absolute gap between current play position and their start position will be downloaded first
            if (playPositionInNanoseconds > fragmentEnd) {
                // The download request is for an old segment, give it the lowest priority.
                powerTime = Long.MAX_VALUE;
            } else if (playPositionInNanoseconds > fragmentStart) {
                // This fragment is the current one
                powerTime = 0;
            } else {
                // Only reached when the play position is at or before the start. For example,
                // start 10 s and position 4 s give 6,000,000,000 ns.
                powerTime = Math.abs(fragmentStart - playPositionInNanoseconds);
            }
        }

        final PriorityTier priorityTier;
        // Switching on a null sessionType throws NullPointerException; types not listed fall to
        // BACKGROUND.
        switch (sessionType) {
            case STREAMING:
            case STREAMING_CONTINUOUS:
            case PROGRESSIVE_PLAYBACK:
                priorityTier = PriorityTier.PRIMARY;
                break;
            case LIVE_CACHE:
                priorityTier = mLiveCachePriorityTier;
                break;
            case DOWNLOAD:
            case CONTENT_CACHE:
                priorityTier = PriorityTier.BACKGROUND;
                break;
            default:
                priorityTier = PriorityTier.BACKGROUND;
        }

        return new DownloadRequestPriority(priorityTier, expectedDownloadSize, powerTime);
    }
}
