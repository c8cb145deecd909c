/*
 * Limits video quality to levels whose dimensions a resolution band cap satisfies or exceeds.
 * initialize looks up the cap for the manifest's top resolution band in a config map, and
 * selectQuality walks the sorted levels from the end and swaps in the found level when the
 * selection's bitrate is higher. An UNKNOWN cap, a disabled flag, a non-video stream, a download
 * session or a session state that declines the quality cap each make selectQuality return its
 * input unchanged.
 */
package com.amazon.avod.content.smoothstream.quality;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.VideoResolution.ResolutionBand;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Responsible for Capping resolutions based on Resolution Band Caps.
 */
public class CappedResolutionBandBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    public final MediaQualityConfig mConfig;
    public ContentSessionContext mContext;
    /**
     * Read once at construction; when false, every selectQuality call passes its input through.
     */
    public final boolean mIsResolutionBandBasedCappingEnabled;

    /**
     * Stays UNKNOWN when the context has no resolutions or the map has no entry for the manifest's
     * band, and UNKNOWN disables capping.
     */
    @Nonnull
    public ResolutionBand mResolutionBandCap = ResolutionBand.UNKNOWN;  // Should be used if Cap is inactive

    public CappedResolutionBandBitrateSelectionComponent(@Nonnull MediaQualityConfig config) {
        mConfig = Preconditions.checkNotNull(config, "config");
        mIsResolutionBandBasedCappingEnabled = mConfig.mIsResolutionBandBasedCappingEnabled.getValue();
    }

    @Override
    public void initialize(@Nonnull final ContentSessionContext context) {
        mContext = Preconditions.checkNotNull(context, "context");
        // With an empty resolution array the max-resolution lookup is skipped and the cap keeps
        // its previous value.
        if (mContext.mResolutions.length > 0) {
            ResolutionBand manifestType =  mContext.getMaxResolution().getResolutionBand();
            ConfigurationValue<ResolutionBand> cap =
                    mConfig.mManifestTypeToResolutionBandCapMap.get(manifestType);
            this.mResolutionBandCap = (cap != null) ? cap.getValue() : ResolutionBand.UNKNOWN;
        }
    }

    @Override
    public QualityLevel selectQuality(@Nonnull StreamingBitrateSelectionState state, @Nonnull final QualityLevel selectedQuality) {
        //Use the Unknown Band to protect against cases where the Band is not explicitly set.
        //This will maintain status quo on older devices without band updates
        if (!state.mStream.isVideo() ||
            !mIsResolutionBandBasedCappingEnabled ||
            mResolutionBandCap == ResolutionBand.UNKNOWN ||
            mContext.mSessionType.mIsDownload ||
            !mContext.mState.shouldUseQualityCap()) {
            return selectedQuality;
        }

        StreamIndex stream = state.mStream;
        QualityLevel[] qualityLevels = stream.getSortedQualityLevels(
                mContext.mState.getConsumptionHead(stream.getIndex()));
        // Starts from the last element and walks down, keeping each level the cap covers and
        // stopping at the first it does not. Example: with indices 0 to 3 where the cap covers 3
        // and 2 but not 1, index 2 is chosen and index 0 is never checked. If index 3 itself is
        // not covered, the last element stays as the result.
        QualityLevel cappedQuality = qualityLevels[qualityLevels.length-1];
        for (int i = qualityLevels.length - 1; i >= 0; --i) {
            final VideoQualityLevel videoQualityLevel = (VideoQualityLevel)qualityLevels[i];
            if (mResolutionBandCap.satisfiesOrExceeds(videoQualityLevel.getMaxWidth(), videoQualityLevel.getMaxHeight())) {
                cappedQuality = videoQualityLevel;
            } else {
                break;
            }
        }

        // Only a higher-bitrate selection is replaced; the comparison ignores resolution.
        if (selectedQuality.getBitrate() > cappedQuality.getBitrate()) {
            // Logs the band's minimum width and height next to the chosen level's actual
            // dimensions.
            DLog.logf("Video quality shift capped to %s based on Resolution cap %d x %d of Resolution Band: %s ",
                    cappedQuality,
                    mResolutionBandCap.getMinWidth(), mResolutionBandCap.getMinHeight(),
                    cappedQuality.getMaxWidth() + " x " + cappedQuality.getMaxHeight());
            return cappedQuality;
        } else {
            return selectedQuality;
        }
    }
 }
