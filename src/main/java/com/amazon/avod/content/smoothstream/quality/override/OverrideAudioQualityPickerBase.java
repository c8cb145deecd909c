package com.amazon.avod.content.smoothstream.quality.override;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionComponent;

import java.util.Arrays;

/**
 * Convenience class that inspects and saves, for use by subclasses, all the audio quality
 * levels at the current playback position from the current selected audio stream index.
 * Subclasses should override selectQuality to return one of the saved qualities based on
 * their own algorithm.
 */
public abstract class OverrideAudioQualityPickerBase implements StreamingBitrateSelectionComponent {
    /**
     * Snapshot taken in initialize and never refreshed; null until initialize runs.
     */
    public QualityLevel[] mSortedAudioQualityLevels;

    @Override
    public void initialize(final ContentSessionContext contentSessionContext) {
        // Only the primary audio stream is read; other audio selections are ignored.
        final StreamIndex audioStream =
                contentSessionContext.mStreamSelections.mPrimaryAudioStreamAndQualityPair.mStreamIndex;
        final QualityLevel[] sorted = audioStream.getSortedQualityLevels(
                contentSessionContext.mState.getConsumptionHead(audioStream.getIndex()));
        // Copied so later changes to the array from the stream index do not alter this snapshot.
        mSortedAudioQualityLevels = Arrays.copyOf(sorted, sorted.length);
    }
}
