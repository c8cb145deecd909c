/*
 * Names four heuristic algorithms and maps a string to one by exact, case-sensitive constant name.
 * A null name, or one that fails to match (logged as a warning), falls back to SHORT_BUFFER when
 * defaultToShortBuffer is set, else MAGNITUDE.
 */
package com.amazon.avod.content.dash.quality.heuristic

import com.amazon.avod.util.DLog

enum class HeuristicAlgorithm {
    MAGNITUDE,
    SHORT_BUFFER,
    LEGACY_SBH,
    BOLA_V1;

    companion object {
        fun lookupHeuristicAlgorithm(algorithmName: String?, defaultToShortBuffer: Boolean): HeuristicAlgorithm {
            if (algorithmName != null) {
                try {
                    return valueOf(algorithmName)
                } catch (e: Throwable) {
                    DLog.warnf("Unable to map $algorithmName string to HeuristicAlgorithm enum, returning default")
                }
            }
            return if (defaultToShortBuffer) SHORT_BUFFER else MAGNITUDE
        }
    }
}
