/*
 * Caps video quality for a session: for video streams it finds the last sorted quality level whose
 * bitrate fits a cap from MediaQualityConfig and whose size fits the session's max resolution
 * band, then returns that level if the incoming selection has a higher bitrate. initialize must
 * run before selectQuality, because it stores the context and reads the pre-bind cap and the
 * session-type set that selectQuality dereferences. Non-video streams pass through unchanged.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionState;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Takes care of capping quality before player bind so
 * that the video quality may not exceed a desired quality cap
 */
public class CappedQualityBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    public final MediaQualityConfig mConfig;
    /**
     * Holds enum name() strings of session types; when the current session type's name is in this
     * set, mQualityCapPrePlayerBind replaces the session's own media quality.
     */
    public Set<String> mSessionTypesToCapPrePlayerBind;
    public MediaQuality mQualityCapPrePlayerBind;
    public ContentSessionContext mContext;

    public CappedQualityBitrateSelectionComponent(@Nonnull MediaQualityConfig config) {
        mConfig = Preconditions.checkNotNull(config, "config");
    }

    @Override
    public void initialize(@Nonnull final ContentSessionContext context) {
        mContext = Preconditions.checkNotNull(context, "context");
        // These values are copied into fields here, so this instance does not see later changes to
        // the config until initialize runs again.
        mQualityCapPrePlayerBind = mConfig.mQualityCapPrePlayerBind.getValue();
        mSessionTypesToCapPrePlayerBind = mConfig.mSessionTypesToCapQualityPrePlayerBind.getValue();
    }

    @Override
    public QualityLevel selectQuality(@Nonnull StreamingBitrateSelectionState state, @Nonnull final QualityLevel selectedQuality) {
        if (!state.mStream.isVideo()) {
            return selectedQuality;
        }

        // Use the pre-player-bind cap for the configured session types while the quality cap applies
        ContentSessionState sessionState = mContext.mState;
        // The pre-bind cap is used only when both the session type is listed and the session state
        // says to use the quality cap; otherwise the session's current media quality drives the
        // bitrate cap.
        MediaQuality mediaQuality = mSessionTypesToCapPrePlayerBind.contains(mContext.mSessionType.name())
                                            && sessionState.shouldUseQualityCap() ?
                mQualityCapPrePlayerBind : sessionState.mMediaQuality;
        VideoResolution.ResolutionBand maxConsumableResolutionBand = sessionState.mMaxResolution;
        String selectedFourCC = selectedQuality.getFourCC();
        // The cap depends on the media quality, the context's max resolution and the selected
        // level's FourCC, so two levels with different codecs can get different caps.
        int videoStreamingBitrateCap = mConfig.getVideoStreamingBitrateCap(
                mediaQuality, mContext.getMaxResolution(), selectedFourCC);
        StreamIndex videoStream = state.mStream;
        // Index 0 is the fallback, so if no level meets both limits the result is this first
        // level; an empty level array would throw here.
        QualityLevel lowestVideoQualityLevel =
            videoStream.getSortedQualityLevels(sessionState.getConsumptionHead(videoStream.getIndex()))[0];
        StreamIndex stream = state.mStream;
        QualityLevel cappedQuality = lowestVideoQualityLevel;
        // There is no break: each qualifying level overwrites the last, so the final qualifying
        // level in sort order wins. Example: bitrates 500k, 1500k, 3000k, cap 2000k, band UNKNOWN
        // gives 1500k. The cast to VideoQualityLevel relies on the video check above.
        for (QualityLevel quality : stream.getSortedQualityLevels(sessionState.getConsumptionHead(stream.getIndex()))) {
            final VideoQualityLevel videoQualityLevel = (VideoQualityLevel) quality;
            // An UNKNOWN band turns off the resolution check, leaving only the bitrate cap.
            if (videoQualityLevel.getBitrate() <= videoStreamingBitrateCap &&
                    (maxConsumableResolutionBand == VideoResolution.ResolutionBand.UNKNOWN ||
                    maxConsumableResolutionBand.doesNotExceed(videoQualityLevel.getMaxWidth(),
                    videoQualityLevel.getMaxHeight()))) {
                cappedQuality = videoQualityLevel;
            }
        }

        // The comparison is by bitrate alone, so a selection at or below the capped bitrate is
        // returned as is.
        if (selectedQuality.getBitrate() > cappedQuality.getBitrate()) {
            DLog.logf("Video quality shift capped to %s based on maxResolution: %s; selectedQuality: %s; cappedQuality: %s",
                    cappedQuality, maxConsumableResolutionBand, selectedQuality, cappedQuality);
            return cappedQuality;
        } else {
            return selectedQuality;
        }
    }
}
