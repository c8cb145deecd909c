/*
 * Recomputes qoeValue as the unweighted sum of the six network inputs plus four playback inputs,
 * all read from QoeEvaluator at call time; this class caches nothing between calls.
 */
package com.amazon.avod.content.urlvending

/**
 * QoE model over the network features and the playback features: buffering events, time spent
 * buffering, bitrate and front buffer size.
 */
class QoeEvaluatorUsingPlaybackAndNetworkFeatures(qoeConfig: QoeConfigInterface) : QoeEvaluator(qoeConfig) {
    override fun reCalculateQoe() {
        qoeValue = getBandwidthInput() + getLatencyInput() + getBandwidthChangeInput() + getLatencyChangeInput() +
                getManifestLatencyInput() + getManifestLatencyChangeInput() + getNumOfBufferingEventInput() +
                getTimeSpentBufferingInput() + getBitrateInput() + getFrontBufferSizeInput()
    }
}
