/*
 * Picks a starting video quality and holds quality down while the buffer is short. initialize
 * bounds the first level by either a configured ceiling or the last session's average bandwidth.
 * selectQuality returns that level for the very first fragment, then, whenever buffered content is
 * at or below the control duration, picks the level that fits the current bandwidth scaled by
 * mThreshold.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.media.framework.network.NetworkHistory;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.util.DLog;

/**
 * {@link StreamingBitrateSelectionComponent} for setting an initial video bitrate and applying a lower bitrate threshold when the
 * current buffered content drops to a specified duration threshold.
 */
public class LowBufferBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    public final SmoothStreamingPlaybackConfig mConfig;
    public final NetworkHistoryManager mNetworkHistoryManager;
    /**
     * Buffer duration at or below which the bandwidth-based ceiling replaces the default
     * suggestion.
     */
    public final long mControlTimeInNanoseconds;

    /**
     * The multiplier that is used to determine when we are at the low buffer threshold. This will be used to convert bandwidth to the appropriate lookup bitrate.
     */
    public final float mThreshold;

    public QualityLevel mInitialQuality;

    public LowBufferBitrateSelectionComponent(final SmoothStreamingHeuristicConfig heuristicConfig,
                                              final SmoothStreamingPlaybackConfig streamingConfig,
                                              final NetworkHistoryManager networkHistoryManager) {
        this.mConfig = streamingConfig;
        this.mNetworkHistoryManager = networkHistoryManager;
        this.mThreshold = heuristicConfig.getLookupFactor();
        this.mControlTimeInNanoseconds = heuristicConfig.mLowBufferControlDuration.getValue().mTimeNanoSeconds;
    }

    @Override
    public void initialize(final ContentSessionContext context) {
        final Manifest manifest = context.mManifest;
        // The last session's bandwidth is only used when enabled by config.
        final NetworkHistory lastSession = !mConfig.mUseLastBandwidthForAccessPointOnResume.getValue().booleanValue()
                                           ? null
                                           : mNetworkHistoryManager.getCurrentNetworkHistory();

        int maxInitialBitrate = mConfig.getMaxVideoBitrateWhenBufferEmpty();

        if (lastSession != null) {
            // For example, a 2,000,000 bps average with a threshold of 0.8 caps the initial level
            // at 1,600,000 bps.
            maxInitialBitrate = (int) (lastSession.getAverageBandwidthBps() * mThreshold);
        }

        final StreamIndex stream = manifest.getVideoStream();
        mInitialQuality = stream.getQualityLevelLessThanEqual(context.mState.getConsumptionHead(stream.getIndex()), maxInitialBitrate);

        DLog.logf("Selected initial video quality level of %s", mInitialQuality.getBitrate());
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState bitrateSelectionState, final QualityLevel defaultQualityLevel) {
        // Both conditions must hold: no previous quality and an empty buffer mark the first
        // fragment of the session.
        if (bitrateSelectionState.mPreviousQuality == null && bitrateSelectionState.mBufferedContentInNanoseconds == 0) {
            return mInitialQuality;
        } else if (bitrateSelectionState.mBufferedContentInNanoseconds <= mControlTimeInNanoseconds) {
            final int lowToMax = (int) (bitrateSelectionState.getBandwidth() * mThreshold);
            return bitrateSelectionState.mStream.getQualityLevelLessThanEqual(bitrateSelectionState.getChunkIndex(), lowToMax);
        }

        return defaultQualityLevel;
    }
}
