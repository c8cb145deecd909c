package com.amazon.avod.content.smoothstream.quality.override;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;

/**
 * <p>Returns the lowest quality video when the chunk index divided by the switch interval is even
 * and the highest quality video when it is odd.</p>
 */
public class LowestHighestQualityPicker extends OverrideQualityPickerBase {
    /**
     * At least 1, so the division in selectQuality never divides by zero.
     */
    public final int mBitrateSwitchInterval;

    public LowestHighestQualityPicker(final QualityLevelClamperFactory qualityLevelClamperFactory,
                                      int bitrateSwitchInterval) {
        super(qualityLevelClamperFactory);
        mBitrateSwitchInterval = Math.max(1, bitrateSwitchInterval);
    }

    /**
     * Requires initialize to have run first. Example with interval 3: chunks 0-2 give counter 0
     * (lowest), chunks 3-5 give counter 1 (highest), chunks 6-8 give lowest again.
     */
    @Override
    public QualityLevel selectQuality(
            StreamingBitrateSelectionState state, QualityLevel availableBandwidth) {
        // Negative chunk indices are treated as chunk 0, so they fall in the lowest-quality
        // window.
        final int counter = Math.max(state.getChunkIndex(), 0) / mBitrateSwitchInterval;

        if ((counter % 2) == 0) {
            // Lowest quality level
            return mFilteredSortedVideoQualityLevels[0];
        }
        // Highest quality level
        return mFilteredSortedVideoQualityLevels[mFilteredSortedVideoQualityLevels.length - 1];
    }
}
