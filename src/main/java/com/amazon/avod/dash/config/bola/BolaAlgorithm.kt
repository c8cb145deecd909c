package com.amazon.avod.dash.config.bola

import com.amazon.avod.util.DLog

/**
 * [BolaAlgorithm] lists the BOLA algorithms that can be configured. Algorithms with
 * prefix STATIC_ use a statically defined trade off parameter; the others derive it
 * at runtime.
 */
enum class BolaAlgorithm {

    // BOLA algorithm with static trade off parameter
    STATIC_TRADE_OFF_FACTOR,

    // BOLA algorithm with dynamic trade off parameter
    DYNAMIC_TRADE_OFF_FACTOR;

    companion object {

        /**
         * Matching is exact and case-sensitive. An unknown or differently cased name, such as
         * "static_trade_off_factor", returns the default instead of throwing like valueOf.
         */
        fun validateNameWithDefault(enumName: String): BolaAlgorithm {

            val bolaAlgorithms = enumValues<BolaAlgorithm>()
            for (algorithm in bolaAlgorithms) {
                if (algorithm.name == enumName) {
                    DLog.logf("BolaAlgorithm lookup returning " + algorithm.name)
                    return algorithm
                }
            }
            DLog.logf("BolaAlgorithm lookup returning default")
            return DYNAMIC_TRADE_OFF_FACTOR
        }
    }
}
