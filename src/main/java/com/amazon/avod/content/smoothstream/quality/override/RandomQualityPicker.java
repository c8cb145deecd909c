package com.amazon.avod.content.smoothstream.quality.override;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;

import java.util.Random;

/**
 * Always return a quality level randomly out of the quality level choices.
 */
public class RandomQualityPicker extends OverrideQualityPickerBase {

    /**
     * The lock on mRandomGenerator covers both the draw and mLastQualityIndex, so concurrent
     * callers never see a half-updated choice.
     */
    public final Random mRandomGenerator = new Random();
    // Guarded by mRandomGenerator
    public int mLastQualityIndex = 0;

    public final int mBitrateSwitchInterval;

    public RandomQualityPicker(final QualityLevelClamperFactory qualityLevelClamperFactory,
                               final int bitrateSwitchInterval) {
        super(qualityLevelClamperFactory);
        // At least 1, so the modulo in selectQuality never divides by zero.
        mBitrateSwitchInterval = Math.max(1, bitrateSwitchInterval);
    }

    // This should always return a random video quality level regardless of tries and network conditions.
    @Override
    public QualityLevel selectQuality(
        StreamingBitrateSelectionState state,
        QualityLevel availableNetworkBitrateInBitsPerSecond) {
        final int chunkIndex = Math.max(state.getChunkIndex(), 0) ;
        synchronized (mRandomGenerator) {
            // A new level is drawn only on chunks that are multiples of the interval. Example with
            // interval 4: draws happen at chunks 0, 4 and 8, and chunks 1-3 reuse the chunk 0
            // pick.
            if ((chunkIndex % mBitrateSwitchInterval) == 0) {
                mLastQualityIndex = mRandomGenerator.nextInt(mFilteredSortedVideoQualityLevels.length);
            }
            // Before any draw, index 0 is used, which is the first filtered level.
            return mFilteredSortedVideoQualityLevels[mLastQualityIndex];
        }
    }

}
