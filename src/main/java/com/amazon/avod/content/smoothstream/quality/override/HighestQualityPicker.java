/*
 * Overrides bitrate selection by returning the top entry of the filtered, sorted video levels held
 * by OverrideQualityPickerBase.
 */
package com.amazon.avod.content.smoothstream.quality.override;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;

/**
 * Always returns the highest quality video, whatever the network does.
 */
public class HighestQualityPicker extends OverrideQualityPickerBase {
    public HighestQualityPicker(final QualityLevelClamperFactory qualityLevelClamperFactory) {
        super(qualityLevelClamperFactory);
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState state, final QualityLevel availableBandwidth) {
        // The last index is the highest level because the array is sorted ascending. An empty
        // array would throw ArrayIndexOutOfBoundsException. The parameter named availableBandwidth
        // and the state are both ignored.
        return mFilteredSortedVideoQualityLevels[mFilteredSortedVideoQualityLevels.length - 1];
    }
}
