/*
 * Picks a video quality level for each chunk from per-chunk quality scores, using the capping
 * strategy and target score taken from the optional heuristics config. selectQuality dispatches on
 * the strategy to one of two private searches. Both searches walk the stream's sorted quality
 * levels and never return a level with a higher bitrate than the one passed in, so they can only
 * lower the request.
 */
package com.amazon.avod.content.smoothstream.quality

import com.amazon.avod.content.ContentSessionContext
import com.amazon.avod.content.config.QualityScoreCappingStrategy
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig
import com.amazon.avod.content.smoothstream.manifest.QualityLevel
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel
import com.amazon.avod.util.DLog

/**
 * Selects a quality for the time-varying quality title
 * based on quality score configured for the playback session
 */
class QualityScoreBitrateSelectionComponent(heuristicsPlaybackConfig: HeuristicsPlaybackConfig?) : StreamingBitrateSelectionComponent {

    private val qualityScoreCappingStrategy: QualityScoreCappingStrategy
    private val desiredMediaQualityScore: Double
    private val heuristicsPlaybackConfig: HeuristicsPlaybackConfig?

    init {
        this.heuristicsPlaybackConfig = heuristicsPlaybackConfig
        // A null config, or a null strategy from it, falls back to NO_QUALITY_SCORE, which leaves
        // selectQuality returning its input unchanged.
        qualityScoreCappingStrategy = this.heuristicsPlaybackConfig?.getQualityScoreCappingStrategy() ?: QualityScoreCappingStrategy.NO_QUALITY_SCORE
        // Without a config the target score is 100.0.
        desiredMediaQualityScore = this.heuristicsPlaybackConfig?.getDesiredMediaQualityScore() ?: 100.0
    }

    /**
     * Keeps no session state, so there is nothing to set up here.
     */
    override fun initialize(context: ContentSessionContext?) {
    }

    override fun selectQuality(state: StreamingBitrateSelectionState?, currentQualityLevel: QualityLevel): QualityLevel {
        var quality = currentQualityLevel
        // Non-video streams and a null state keep the current level. mStream must be non-null
        // here, or the !! throws.
        if (state != null && state.mStream!!.isVideo()) {
            return when(qualityScoreCappingStrategy) {
                QualityScoreCappingStrategy.DESIRED_MIN_QUALITY_SCORE -> {
                    quality = getQualityForDesiredMinQualityScore(state, quality)
                    quality
                }
                QualityScoreCappingStrategy.DESIRED_CLOSEST_QUALITY_SCORE -> {
                    quality = getQualityForDesiredClosestQualityScore(state, quality)
                    quality
                }
                else -> {
                    quality
                }
            }


        }
        return quality
    }

    /**
     * Selects the quality with the highest score not exceeding desiredMediaQualityScore
     * and a bitrate not above the current one
     */
    private fun getQualityForDesiredMinQualityScore(state: StreamingBitrateSelectionState, currentQuality: QualityLevel): QualityLevel {
        var quality = currentQuality
        val streamChunkIndex = state.chunkIndex
        val qualityLevels = state.mStream!!.getSortedQualityLevels(state.mStream!!.index)
        // Best qualifying score so far. The first level that passes the checks replaces the
        // current quality.
        var desiredQaliteyCse = Double.MIN_VALUE
        for (qualityLevel in qualityLevels) {
            if (qualityLevel is VideoQualityLevel) {
                val cse = state.mStream!!.getChunkQualityScore(qualityLevel, streamChunkIndex)
                val targetCse = desiredMediaQualityScore

                DLog.logf("Found new ChunkVmafScore = %.2f for bitrate %d, upperTargetScoreBound is %.2f", cse, qualityLevel.bitrate, targetCse)

                //Check score is not exceeding upper limit of targetCse and is greater than the best score so far
                if (cse > desiredQaliteyCse && cse <= targetCse && qualityLevel.bitrate <= currentQuality.bitrate) {
                    desiredQaliteyCse = cse
                    quality = qualityLevel
                }
            }
        }

        DLog.logf("Originally requested bitrate was %d and new bitrate is %d", currentQuality.bitrate, quality.bitrate)

        return quality
    }

    /**
     * Selects quality whose score is closest to desiredMediaQualityScore score
     * and whose bitrate is not above the current one
     */
    private fun getQualityForDesiredClosestQualityScore(state: StreamingBitrateSelectionState, currentQuality: QualityLevel): QualityLevel {
        var quality = currentQuality
        val streamChunkIndex = state.chunkIndex
        val qualityLevels = state.mStream!!.getSortedQualityLevels(state.mStream!!.index)
        // Smallest distance to the target seen so far. It starts at MAX_VALUE, so the first level
        // within the bitrate limit is always taken.
        var desiredQaliteyCse = Double.MAX_VALUE
        for (qualityLevel in qualityLevels) {
            if (qualityLevel is VideoQualityLevel) {
                val cse = state.mStream!!.getChunkQualityScore(qualityLevel, streamChunkIndex)
                val targetCse = desiredMediaQualityScore
                val cseDiff = Math.abs(targetCse - cse)

                DLog.logf("Found new ChunkVmafScore = %.2f with difference %.2f for bitrate %d", cse, cseDiff, qualityLevel.bitrate)

                //Check Score is closer to target
                if (cseDiff < desiredQaliteyCse && qualityLevel.bitrate <= currentQuality.bitrate) {
                    desiredQaliteyCse = cseDiff
                    quality = qualityLevel
                }
            }
        }

        DLog.logf("Originally requested bitrate was %d and new bitrate is %d", currentQuality.bitrate, quality.bitrate)

        return quality
    }
}
