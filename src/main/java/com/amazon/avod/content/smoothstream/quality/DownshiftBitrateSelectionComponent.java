package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;

import javax.annotation.Nonnull;

/**
 * Adjusts the bitrate of the next fragment when the selected quality is a downshift.
 * <p>
 * This component does not update its state. It simply depends on the previous quality
 * level(previous bit rate) and the attempted bit rate(selectedQuality) to determine the next
 * quality.
 * <p>
 * When the selected bit rate is below the previous bit rate, the selected bit rate is divided by the
 * configured downshift factor and the highest quality level not above the result is chosen.
 */
public class DownshiftBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    public final float mDownshiftMultiplier;


    public DownshiftBitrateSelectionComponent(@Nonnull SmoothStreamingHeuristicConfig heuristicConfig) {
        mDownshiftMultiplier = heuristicConfig.getDownshiftBitrateFactor();
    }

    @Override
    public void initialize(@Nonnull final ContentSessionContext context) {
        // Does not have to do anything
    }

    @Override
    public QualityLevel selectQuality(@Nonnull StreamingBitrateSelectionState state, @Nonnull final QualityLevel selectedQuality) {
        final QualityLevel previousQuality = state.mPreviousQuality;
        // Only acts when a previous level exists and the new selection is lower. The first
        // fragment, equal selections and upshifts pass through.
        if (previousQuality != null && previousQuality.getBitrate() > selectedQuality.getBitrate()) {
            // Example: selected 3000000 with a multiplier of 1.5 gives 2000000. The highest level
            // at or below that for the current chunk is then returned, so a multiplier above 1
            // deepens the drop.
            final int downshiftedBitrate = (int)Math.floor(selectedQuality.getBitrate() / mDownshiftMultiplier);

            return state.mStream.getQualityLevelLessThanEqual(state.getChunkIndex(), downshiftedBitrate);
            }

        return selectedQuality;
        }
    }
