package com.amazon.avod.content.smoothstream.quality.override;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;

/**
 * Always returns a quality level where the result oscillates
 * between all the quality level. Useful for debugging quality transitions.
 */
public class OscillatingQualityPicker extends OverrideQualityPickerBase {
    /**
     * At least 1, so the division in selectQuality never divides by zero.
     */
    public final int mBitrateSwitchInterval;

    public OscillatingQualityPicker(final QualityLevelClamperFactory qualityLevelClamperFactory,
                                    int bitrateSwitchInterval) {
        super(qualityLevelClamperFactory);
        mBitrateSwitchInterval = Math.max(1, bitrateSwitchInterval);
    }

    // This should always return a oscillating video quality level regardless of tries and network conditions.
    @Override
    public QualityLevel selectQuality(
        final StreamingBitrateSelectionState state, final QualityLevel availableBandwidth) {
        // Example with interval 2 and three levels: chunks 0-1 use index 0, chunks 2-3 use index
        // 1, chunks 4-5 use index 2, and chunks 6-7 wrap back to index 0.
        final int counter = Math.max(state.getChunkIndex(), 0) / mBitrateSwitchInterval;
        return mFilteredSortedVideoQualityLevels[counter % mFilteredSortedVideoQualityLevels.length];
    }

}
