/*
 * Drops to the first quality level in the sorted order whenever buffered content falls to or below
 * a configured threshold during normal streaming. The context saved by initialize supplies the
 * consumption head, so initialize must run before selectQuality.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;

/**
 * {@link StreamingBitrateSelectionComponent} for selecting the lowest possible quality if the amount of buffered content is below a given duration threshold.
 */
public class PanicModeBitrateSelectionComponent implements StreamingBitrateSelectionComponent {

    public final long mBufferDurationThresholdInNanoseconds;

    public ContentSessionContext mContext;

    public PanicModeBitrateSelectionComponent(final SmoothStreamingHeuristicConfig config) {
        mBufferDurationThresholdInNanoseconds = config.mPanicModeBufferThreshold.getValue().mTimeNanoSeconds;
    }

    @Override
    public void initialize(final ContentSessionContext context) {
        mContext = context;
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState bitrateSelectionState, final QualityLevel defaultQualityLevel) {
        // In any state other than NORMAL, panic mode does not apply and the default suggestion is
        // returned.
        if (bitrateSelectionState.mStreamState != StreamingState.NORMAL) {
            // Panic mode only applies in the normal streaming state.
            return defaultQualityLevel;
        }
        // The test is strict, so a buffer exactly at the threshold still triggers panic mode.
        if (bitrateSelectionState.mBufferedContentInNanoseconds > mBufferDurationThresholdInNanoseconds) {
            return defaultQualityLevel;
        }

        final StreamIndex stream = bitrateSelectionState.mStream;
        final QualityLevel[] qualityLevels = stream.getSortedQualityLevels(mContext.mState.getConsumptionHead(stream.getIndex()));

        // The first entry of the sorted levels for the current consumption head.
        return qualityLevels[0];
    }
}
