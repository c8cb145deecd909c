/*
 * Smooths quality upswings by returning the level at or below the lowest bitrate among recent
 * suggestions. Each call records the incoming suggestion in a rolling window sized by config, then
 * looks up the stream level that fits the window minimum.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.media.framework.util.IntRollingStatisticsAggregator;

/**
 * {@link StreamingBitrateSelectionComponent} that selects the quality level at or below the minimum bitrate among the recently suggested quality levels.
 */
public class MinimalizingBitrateSelectionComponent implements StreamingBitrateSelectionComponent {

    public final IntRollingStatisticsAggregator mQualityLevelAggregator;

    public MinimalizingBitrateSelectionComponent(final SmoothStreamingHeuristicConfig config) {
        mQualityLevelAggregator = new IntRollingStatisticsAggregator(config.getHeuristicOutputQualityPessimisticAverageCount());
    }

    @Override
    public void initialize(final ContentSessionContext context) {}

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState bitrateSelectionState, final QualityLevel defaultQualityLevel) {
        // The sample is added before the minimum is read, so the current suggestion counts. For
        // example, after 3M, 1.5M and 2M bps suggestions, the lookup uses 1.5M.
        mQualityLevelAggregator.addSample(defaultQualityLevel.getBitrate());
        return bitrateSelectionState.mStream.getQualityLevelLessThanEqual(bitrateSelectionState.getChunkIndex(), mQualityLevelAggregator.getMinimum());
    }
}
