package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;

import javax.annotation.Nonnull;

/**
 * A selection component which makes best effort to prevent excessive quality level oscillations.
 */
public class StabilizingBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    public final SmoothStreamingHeuristicConfig mHeuristicConfig;

    public StabilizingBitrateSelectionComponent(@Nonnull SmoothStreamingHeuristicConfig heuristicConfig) {
        mHeuristicConfig = heuristicConfig;
    }

    // There is nothing we need from the heuristic context.
    @Override
    public void initialize(@Nonnull final ContentSessionContext heuristicContext) {
        // Just initialize with a no-op
    }

    /**
     * Keeps the previous quality level when a downshift is suggested while enough content is
     * buffered, or when an upshift is suggested while too little content is buffered. This
     * prevents premature transitions and oscillations.
     */
    @Nonnull
    @Override
    public QualityLevel selectQuality(@Nonnull final StreamingBitrateSelectionState state,
                                      @Nonnull final QualityLevel chosenBitrate) {
        // A null previous quality marks the first selection, so there is no level to hold on to.
        final QualityLevel currentBitrate = state.mPreviousQuality;
        if (currentBitrate == null) {
            // If this the first iteration there is nothing more for us to do...
            return chosenBitrate;
        }

        // Holds back a downshift while the buffer is at or above the no-downshift threshold. For
        // example, with 20s buffered and a 10s threshold, a suggested drop from 3000 to 1500
        // returns the 3000 level.
        final boolean downshift = state.mBufferedContentInNanoseconds >=
                mHeuristicConfig.mNoDownshiftBufferDurationSeconds.getValue().mTimeNanoSeconds &&
                chosenBitrate.getBitrate() < currentBitrate.getBitrate();

        // Holds back an upshift while the buffer is at or below the no-upshift threshold. Equal
        // bitrates set neither flag.
        final boolean upshift = state.mBufferedContentInNanoseconds <=
                mHeuristicConfig.mNoUpshiftBufferDurationSeconds.getValue().mTimeNanoSeconds &&
                chosenBitrate.getBitrate() > currentBitrate.getBitrate();

        if (downshift || upshift) {
            return currentBitrate;
        }

        return chosenBitrate;
    }
}
