/*
 * The mirror of HighestQualityPicker: it returns the first entry of the base class's filtered,
 * sorted video levels on every call.
 */
package com.amazon.avod.content.smoothstream.quality.override;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;

/**
 * Always returns the lowest quality video, whatever the network does.
 */
public class LowestQualityPicker extends OverrideQualityPickerBase {
    public LowestQualityPicker(final QualityLevelClamperFactory qualityLevelClamperFactory) {
        super(qualityLevelClamperFactory);
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState state, final QualityLevel availableBandwidth) {
        // Index 0 is the lowest level in ascending order. The state and the incoming level are not
        // consulted, and an empty array throws.
        return mFilteredSortedVideoQualityLevels[0];
    }
}
