package com.amazon.avod.content.dash.quality.audioselection;

import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.media.framework.network.NetworkHistory;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.qahooks.PlaybackQAMetric;
import com.amazon.avod.qahooks.QALog;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The audio stream and quality selector to use the heuristics bandwidth, or the network history obtained from the
 * {@link NetworkHistoryManager} when no heuristics bandwidth is known, to make a choice. The criteria for selection
 * is based on the following formulae:
 *
 *                  HeuristicAudioTransferSpeedBps = min over pairs of (avgTransferSpeedBps - (factor * stdevBps)) * share
 *                  AudioBitrateChoice = highest top bitrate <= HeuristicAudioTransferSpeedBps AND <= maxBitrate
 *
 * In the case where the computed bitrate is less than the lowest bit rate available, lowest bit rate stream is
 * selected.
 * The factor to share pairs come from the HeuristicsPlaybackConfig.
 */
public class NetworkHistoryAudioStreamAndQualitySelector implements AudioStreamAndQualitySelector {

    public final Heuristics mHeuristics;
    public final NetworkHistoryManager mNetworkHistoryManager;
    public final double[][] mAudioTransferSpeedVariationToSpeedShare;
    public final int mMaxBitrate;

    public NetworkHistoryAudioStreamAndQualitySelector(final NetworkHistoryManager networkHistoryManager,
            final Heuristics heuristics,
            final int maxBitrate) {
        Preconditions.checkNotNull(heuristics, "heuristics");
        mHeuristics = heuristics;
        Preconditions.checkNotNull(networkHistoryManager, "networkHistoryManager");
        mNetworkHistoryManager = networkHistoryManager;
        Preconditions.checkNotNull(heuristics.getHeuristicsPlaybackConfig(), "heuristicPlaybackConfig");
        // Each entry is a {factor, share} pair
        mAudioTransferSpeedVariationToSpeedShare = heuristics.getHeuristicsPlaybackConfig().getAudioTransferSpeedVariationFactorToTransferSpeedSharePair();
        mMaxBitrate = maxBitrate;
    }

    /**
     * Returns one pair: the stream with the highest top level within the budget, else the lowest
     * bitrate pair.
     */
    @Override
    public List<AudioStreamAndQualityPair> select(final List<StreamIndex> audioStreams) {
        Preconditions.checkNotNull(audioStreams, "audioStreams");
        Preconditions.checkArgument(audioStreams.size() > 0, "Number of audio streams must be positive");

        long heuristicState = mHeuristics.getBandwidthAverageBytesPerSecond();
        long stdev = mHeuristics.getBandwidthStandardDeviationBytesPerSecond();
        final long bandwidthBps;
        final long stdevBps;
        
        // A zero average means the heuristics have no estimate, so the current network history is
        // used instead.
        if(heuristicState != 0L) {
            DataUnit unit = DataUnit.BYTES;
            // Heuristics report bytes per second; for example, 40000 B/s becomes 320000 bps.
            bandwidthBps = unit.toBits(heuristicState);
            stdevBps = unit.toBits(stdev);
        } else {
            final NetworkHistory networkHistory = mNetworkHistoryManager.getCurrentNetworkHistory();
            
            // No history gives zero bandwidth and stdev, so each pair yields a budget of 0, which
            // no positive top level fits.
            if (networkHistory == null) {
                bandwidthBps = 0L;
            } else {
                bandwidthBps = networkHistory.mHeuristicAverageBandwidthBps;
            }

            stdevBps = networkHistory == null ? 0L : networkHistory.mHeuristicStdevBandwidthBps;
        }

        QALog.NO_OP_QALOG.addMetric(PlaybackQAMetric.BANDWIDTH, bandwidthBps)
        .addMetric(PlaybackQAMetric.BANDWIDTH_STDEV, stdevBps)
        .send();

        long heuristicMaxBitrateBps = Long.MAX_VALUE;
        
        // The tightest pair sets the budget. For example, 1000000 bps with stdev 200000 and pair
        // {1.5, 0.3} gives (1000000 - 300000) * 0.3 = 210000. With no pairs the budget stays
        // Long.MAX_VALUE, and only mMaxBitrate limits it.
        for(int index = 0; index < mAudioTransferSpeedVariationToSpeedShare.length; index++) {
            heuristicMaxBitrateBps = Math
                    .min(heuristicMaxBitrateBps,
                            (long) ((bandwidthBps - mAudioTransferSpeedVariationToSpeedShare[index][0] * stdevBps)
                                    * mAudioTransferSpeedVariationToSpeedShare[index][1]));
        }

        // Never above mMaxBitrate.
        final int averageBitrate = (int) (Math.min(mMaxBitrate, heuristicMaxBitrateBps));
        // Find the highest quality that's under both the heuristic bitrate and maxBitrate
        int highestQualityBps = 0;
        StreamIndex bestStreamIndex = null;
        for (final StreamIndex audioStreamIndex : audioStreams) {
            // Index 0 is taken as the stream's top level; only that level is compared and
            // returned.
            final QualityLevel topLevel = audioStreamIndex.getSortedQualityLevels(0)[0];
            final int topLevelBitrate = topLevel.getBitrate();
            // Strict comparison, so on equal top bitrates the earlier stream is kept.
            if ((topLevelBitrate > highestQualityBps) && (topLevelBitrate <= averageBitrate)) {
                highestQualityBps = topLevelBitrate;
                bestStreamIndex = audioStreamIndex;
            }
        }

        final AudioStreamAndQualityPair result;
        // Every stream's top level is over the budget.
        if (bestStreamIndex == null) {
            result = AudioStreamSelectionUtils.getLowestBitratePair(audioStreams);
        }  else {
            result = new AudioStreamAndQualityPair(bestStreamIndex, (AudioQualityLevel) bestStreamIndex.getSortedQualityLevels(0)[0]);
        }

        return ImmutableList.of(result);
    }
}
