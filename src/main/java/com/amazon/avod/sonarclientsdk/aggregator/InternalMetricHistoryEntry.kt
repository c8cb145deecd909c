/*
 * Orders entries by the time they were recorded and then by value, so two entries recorded at the
 * same instant still sort in a fixed order.
 */
package com.amazon.avod.sonarclientsdk.aggregator

/**
 * One recorded value of a device metric, ordered by the time it was recorded.
 */
data class InternalMetricHistoryEntry(val timeRecordedUTC: Long, val recordedValue: String) :
        Comparable<InternalMetricHistoryEntry> {
    val value: String get() = recordedValue

    /**
     * For example, (5, "b") sorts after (5, "a") and before (6, "a"). Values compare as strings,
     * so "10" sorts before "9".
     */
    override fun compareTo(other: InternalMetricHistoryEntry): Int =
            compareValuesBy(this, other, { it.timeRecordedUTC }, { it.recordedValue })
}
