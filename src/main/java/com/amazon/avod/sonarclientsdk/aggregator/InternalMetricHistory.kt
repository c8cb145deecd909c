package com.amazon.avod.sonarclientsdk.aggregator

import com.amazon.pvsonaractionservice.MetricHistory
import com.amazon.pvsonaractionservice.MetricHistoryEntry
import com.amazon.pvsonaractionservice.metricType
import com.google.common.collect.ImmutableList
import java.util.TreeSet

/**
 * Class representing the internal data structure for storing a metric history.
 */
data class InternalMetricHistory(val id: metricType,
                                 val cadenceMs: Long) {
     /**
      * Declared outside the constructor, so equals, hashCode, toString and copy ignore it; a copy
      * starts empty.
      */
     val history:TreeSet<InternalMetricHistoryEntry>

    init {
        // Kept sorted by entry comparison; an entry comparing equal to an existing one is not
        // added.
        history = TreeSet<InternalMetricHistoryEntry>()
    }

    /**
     * Utility method to generate an external metric object based off the internal representation
     */
    fun toExternalMetricHistory(): MetricHistory {
        val metricHistoryBuilder = MetricHistory.Builder().apply { id = this@InternalMetricHistory.id; cadenceMs = this@InternalMetricHistory.cadenceMs }
        val mappedHistory = this.history.map { historyEntry ->
            MetricHistoryEntry.Builder().apply { timeRecordedUTC = historyEntry.timeRecordedUTC; value = historyEntry.value }.build()
        }
        // The returned list is a separate snapshot; later additions to history do not appear in
        // it.
        return metricHistoryBuilder.apply { history = ImmutableList.copyOf(mappedHistory) }.build()
    }
}
