/*
 * Cycles through the sorted audio levels of OverrideAudioQualityPickerBase by chunk index,
 * ignoring the level chosen earlier.
 */
package com.amazon.avod.content.smoothstream.quality.override;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;

/**
 * Moves to the next audio quality level on every chunk, wrapping around. Useful for debugging
 * audio quality transitions.
 */
public class OscillatingAudioQualityPicker extends OverrideAudioQualityPickerBase {
    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState state, final QualityLevel chosenQualityLevel) {
        // Math.max turns a negative chunk index into 0. With 3 levels, chunks 0, 1, 2, 3 and 4
        // pick levels 0, 1, 2, 0 and 1.
        return mSortedAudioQualityLevels[Math.max(state.getChunkIndex(), 0) % mSortedAudioQualityLevels.length];
    }
}
