/*
 * Caps the video quality chosen for live streams according to fragment type. initialize runs once
 * per session, and only for live content. It takes the total bitrate cap from MediaQualityConfig,
 * splits it into a baseline part and an upgrade part, and maps each part to a real quality level
 * of the video stream. selectQuality then lowers any BASELINE or UPGRADE suggestion that exceeds
 * its cap to that level. For non-live content, and until initialize completes, every suggestion
 * passes through unchanged.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

/**
 * {@link StreamingBitrateSelectionComponent} for limiting the top maximum bitrates of any video stream that is being played for live streams.
 */
public class LiveStreamingCappedQualityBitrateSelectionComponent implements StreamingBitrateSelectionComponent {

    /**
     * Set only at the end of a successful live initialize. While it is false, selectQuality
     * returns the default level and never reads mLiveCappedVideoBitrates, which is still null.
     */
    public boolean mIsInitialized = false;
    public LiveCappedVideoBitrates mLiveCappedVideoBitrates;

    public final MediaQualityConfig mConfig;
    /**
     * Baseline bitrate ceiling from the live playback config, read once at construction.
     * createLiveStreamingCappedBitrates uses the smaller of this value and the client-side share.
     */
    public final int mServerSideBaselineBitrateCap;

    /**
     * @param config Used for playback-related config.
     * @param mediaQualityConfig Used for {@link MediaQuality} related config.
     */
    public LiveStreamingCappedQualityBitrateSelectionComponent(final MediaQualityConfig mediaQualityConfig,
                                                               final LiveStreamingPlaybackConfig config) {
        this.mConfig = mediaQualityConfig;
        this.mServerSideBaselineBitrateCap = config.getLiveStreamingBaselineBitrateCap();
    }

    @Override
    public void initialize(final ContentSessionContext context) {
        if (!context.mVideoSpec.isLiveStream()) {
            return;
        }

        final StreamIndex stream = context.mStreamSelections.mVideoStream;
        // Levels for the chunk at the current consumption head. The first entry's FourCC picks the
        // codec-specific cap, and that entry is also the fallback level when no level fits a cap.
        final QualityLevel[] sortedVideoQualityLevels =
                stream.getSortedQualityLevels(context.mState.getConsumptionHead(stream.getIndex()));
        // Defensively check if the stream is legit
        Preconditions.checkArgument(sortedVideoQualityLevels.length > 0, "No quality found in video stream.");

        final MediaQuality mediaQuality = context.mState.mMediaQuality;
        final int videoBitrateToCap =
                mConfig.getVideoStreamingBitrateCap(mediaQuality, context.getMaxResolution(), sortedVideoQualityLevels[0].getFourCC());
        // Live capping needs the download config's baseline share, so missing heuristics fail here
        // with a NullPointerException rather than later.
        final Heuristics heuristics = Preconditions.checkNotNull(context.mHeuristics, "Heuristics must be nonnull in live streaming.");
        final double baselineShare = heuristics.getDownloadConfig().getBaselineShare();
        final int serverSideBaselineBitrateCap = mServerSideBaselineBitrateCap;

        mLiveCappedVideoBitrates = createLiveStreamingCappedBitrates(videoBitrateToCap, baselineShare, sortedVideoQualityLevels,
                serverSideBaselineBitrateCap);
        DLog.logf("Live streaming client side capping information: total cap -> %sbps | baseline -> %sbps | upgrade -> %sbps",
                videoBitrateToCap, mLiveCappedVideoBitrates.mBaselineBitrateCap.getBitrate(), mLiveCappedVideoBitrates.mUpgradeBitrateCap.getBitrate());
        mIsInitialized = true;
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState selectionState, final QualityLevel defaultQualityLevel) {
        if (!mIsInitialized) {
            return defaultQualityLevel;
        }

        switch (selectionState.mFragmentType) {
            case BASELINE:
                // Only bitrate is compared. A suggestion at or below the cap keeps its own level;
                // a higher one is replaced by the cap level itself.
                if (defaultQualityLevel.getBitrate() > mLiveCappedVideoBitrates.mBaselineBitrateCap.getBitrate()) {
                    return mLiveCappedVideoBitrates.mBaselineBitrateCap;
                } else {
                    return defaultQualityLevel;
                }
            case UPGRADE:
                if (defaultQualityLevel.getBitrate() > mLiveCappedVideoBitrates.mUpgradeBitrateCap.getBitrate()) {
                    return mLiveCappedVideoBitrates.mUpgradeBitrateCap;
                } else {
                    return defaultQualityLevel;
                }
            default:
                return defaultQualityLevel;
        }
    }

    private LiveCappedVideoBitrates createLiveStreamingCappedBitrates(
            final int videoBitrateToCap,
            final double baselineShare,
            final QualityLevel[] sortedVideoQualityLevels,
            final int serverSideBaselineBitrateCap) {
        // Each check throws IllegalArgumentException or NullPointerException, so initialize fails
        // instead of building caps from a non-positive total, a missing list, or a baseline share
        // of 0.5 or more.
        Preconditions.checkArgument(videoBitrateToCap > 0, "videoBitrateToCap");
        Preconditions.checkArgument(baselineShare >= 0.0, "baselineShare");
        Preconditions.checkNotNull(sortedVideoQualityLevels, "sortedVideoQualityLevels");
        Preconditions.checkArgument(sortedVideoQualityLevels.length > 0, "sortedVideoQualityLevels should contain at least one element");
        // We don't want baseline bitrate represents more than half of the total bitrate count.
        Preconditions.checkArgument(baselineShare < 0.5, "baselineShare should be less than 0.5");
        Preconditions.checkArgument(serverSideBaselineBitrateCap > 0,
                "serverSideBaselineBitrateCap");

        // intValue truncates toward zero. For example, a 6,000,000 bps total with share 0.25 gives
        // 1,500,000, and with a 2,000,000 server cap baselineBitrateToCap stays 1,500,000.
        final int clientSideBaselineBitrate = Double.valueOf(videoBitrateToCap * baselineShare).intValue();
        final int baselineBitrateToCap = Math.min(serverSideBaselineBitrateCap, clientSideBaselineBitrate);

        // Keeps the last level whose bitrate fits the cap, starting from the first level so there
        // is a result even when none fits. With levels of 600k, 1.2M, 2.5M, 4M and 6M bps, this
        // picks 1.2M.
        QualityLevel highestBaselineVideoQuality = sortedVideoQualityLevels[0];
        for (QualityLevel journeySupportedQuality : sortedVideoQualityLevels) {
            if (journeySupportedQuality.getBitrate() <= baselineBitrateToCap) {
                highestBaselineVideoQuality = journeySupportedQuality;
            }
        }

        // The upgrade budget is the total minus the chosen baseline level, but never less than the
        // first level's bitrate. In the example, 6M minus 1.2M gives 4.8M, so the next loop picks
        // 4M.
        final int upgradeBitrateToCap = Math.max(sortedVideoQualityLevels[0].getBitrate(), videoBitrateToCap - highestBaselineVideoQuality.getBitrate());

        QualityLevel highestUpgradeVideoQuality = sortedVideoQualityLevels[0];
        for (QualityLevel journeySupportedQuality : sortedVideoQualityLevels) {
            if (journeySupportedQuality.getBitrate() <= upgradeBitrateToCap) {
                highestUpgradeVideoQuality = journeySupportedQuality;
            }
        }

        return new LiveCappedVideoBitrates(highestBaselineVideoQuality, highestUpgradeVideoQuality);
    }

    /**
     * Pair of stream quality levels used as bitrate ceilings for baseline and upgrade fragments.
     */
    public static class LiveCappedVideoBitrates {
        public final QualityLevel mBaselineBitrateCap;
        public final QualityLevel mUpgradeBitrateCap;

        public LiveCappedVideoBitrates(final QualityLevel baselineBitrateCap, final QualityLevel upgradeBitrateCap) {
            this.mBaselineBitrateCap = baselineBitrateCap;
            this.mUpgradeBitrateCap = upgradeBitrateCap;
        }
    }
}
