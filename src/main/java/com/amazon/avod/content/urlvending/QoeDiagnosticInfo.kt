package com.amazon.avod.content.urlvending

/**
 * The metadata used to report Qoe diagnostic event.
 */
data class QoeDiagnosticInfo(@JvmField val isStarted: Boolean,
                             val bandwidthBps: Int,
                             val latencyMillis: Int,
                             val qoeValue: Float) {

    /**
     * Zeros fill bandwidth, latency and QoE when only the started flag is given.
     */
    constructor(isStarted: Boolean) : this(isStarted, 0, 0, 0f)
}
