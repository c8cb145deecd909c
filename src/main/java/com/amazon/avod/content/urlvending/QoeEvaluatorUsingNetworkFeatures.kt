/*
 * Recomputes qoeValue as the unweighted sum of six network inputs read from the QoeEvaluator base
 * whenever reCalculateQoe runs.
 */
package com.amazon.avod.content.urlvending

/**
 * QoE model over the network features only: bandwidth, latency, their changes and the manifest latency.
 */
class QoeEvaluatorUsingNetworkFeatures(qoeConfig: QoeConfigInterface) : QoeEvaluator(qoeConfig) {
    override fun reCalculateQoe() {
        qoeValue = getBandwidthInput() + getLatencyInput() + getBandwidthChangeInput() + getLatencyChangeInput() +
                getManifestLatencyInput() + getManifestLatencyChangeInput()
    }
}
