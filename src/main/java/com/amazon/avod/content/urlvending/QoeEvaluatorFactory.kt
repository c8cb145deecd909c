/*
 * Picks a concrete QoE evaluator subclass from the configured model type and logs the choice; it
 * returns a new instance on each call.
 */
package com.amazon.avod.content.urlvending

import com.amazon.avod.util.DLog

/**
 * Provided a QoeConfig, create a new instance of QoeEvaluator for this configuration.
 */
object QoeEvaluatorFactory {
    fun newQoeEvaluator(qoeConfig: QoeConfigInterface): QoeEvaluator {
        return if (qoeConfig.qoeModelType === QoeModelType.MODEL_USING_PLAYBACK_AND_NETWORK_FEATURES) {
            DLog.logf("QoeEvaluator is created with MODEL_USING_PLAYBACK_AND_NETWORK_FEATURES.")
            QoeEvaluatorUsingPlaybackAndNetworkFeatures(qoeConfig)
        } else {
            // Any model type other than MODEL_USING_PLAYBACK_AND_NETWORK_FEATURES falls through to
            // this branch.
            DLog.logf("QoeEvaluator is created with MODEL_USING_NETWORK_FEATURES.")
            QoeEvaluatorUsingNetworkFeatures(qoeConfig)
        }
    }
}
