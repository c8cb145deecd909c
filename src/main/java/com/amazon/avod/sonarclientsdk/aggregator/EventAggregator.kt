package com.amazon.avod.sonarclientsdk.aggregator

import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventType
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface
import com.amazon.avod.sonarclientsdk.event.SonarEvent
import com.amazon.avod.sonarclientsdk.internal.SonarInternalContext
import com.amazon.pvsonaractionservice.DeviceMetric
import com.amazon.pvsonaractionservice.MetricHistory
import com.amazon.pvsonaractionservice.metricType
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.HashMap
import java.util.TreeSet
import kotlin.math.max
import kotlin.math.min

/**
 * Implementation for the [SonarEventAggregator]
 *
 */
class EventAggregator : SonarEventAggregator, Serializable {
    /**
     * The range helpers find positions by scanning and then slice by position. They assume
     * iteration order rises with timestamp.
     */
    private var events: TreeSet<SonarEvent> = TreeSet()
    /**
     * Every event in events also sits in the set for its type. Each flush removes from both views
     * so they stay consistent.
     */
    private var eventTypeMapping = HashMap<SonarEventType, TreeSet<SonarEvent>>()
    /**
     * Histories are created lazily from event data, one per metric type.
     */
    private var deviceMetricMapping = HashMap<metricType, InternalMetricHistory>()
    /**
     * This is filled by process() and read when histories are created and capped.
     */
    private val requestedDeviceMetricMap: MutableMap<metricType, DeviceMetric> = HashMap()

    /**
     * Adds an [SonarEvent] entry into the event type mapping.
     * @param event The [SonarEvent] to insert into the mapping.
     */
    private fun addToEventTypeMappingEntry(event: SonarEvent) {
        val eventType = event.getType()

        if (eventTypeMapping[eventType] == null)
            eventTypeMapping[eventType] = TreeSet()

        eventTypeMapping[eventType]!!.add(event)
        // Each key and value from deconstruct becomes one metric entry, stamped with the event's
        // timestamp. map is used only for this side effect.
        event.deconstruct().map {
            val metricType = it.key
            val value = it.value
            addToMetricTypeMappingEntry(metricType, event.timestampInNanos, value)
        }
    }

    /**
     * Adds an internal metric history entry into the metric mapping, dropping the oldest entry once the
     * requested history size is reached.
     * @param type The metricType to insert into the metric mapping
     */
    private fun addToMetricTypeMappingEntry(type: metricType, timestamp: Long, value: Any) {
        if (deviceMetricMapping[type] == null) {
            val requestedMetric = requestedDeviceMetricMap[type]
            // The cadence is fixed when the history is first created. If process() later changes
            // the requested cadence, this history keeps the value it started with. Unrequested
            // metrics get a cadence of 0.
            val cadence = if (requestedMetric != null) requestedMetric.cadenceMs else 0L
            deviceMetricMapping[type] = InternalMetricHistory(id = type, cadenceMs = cadence)
        }

        val confimdedHistoryEntry = InternalMetricHistoryEntry(timeRecordedUTC = timestamp, recordedValue = value.toString())
        // The cap is the requested historySize, or MAX_HISTORY_SIZE when the metric was not
        // requested. Because the check is >= and runs before the add, the size stays at the cap.
        // For example, with a cap of 3 and 3 entries, one is dropped and one is added, leaving 3.
        if ((deviceMetricMapping[type]?.history?.size)!! >= (requestedDeviceMetricMap[type]?.historySize ?: MAX_HISTORY_SIZE)) {
            deviceMetricMapping[type]?.history?.pollFirst()
        }
        deviceMetricMapping[type]?.history?.add(confimdedHistoryEntry)
    }

    /**
     * Removes and returns all instances before the [timestamp], not including the event at that timestamp.
     * @param timestamp The timestamp reference point.
     * @param [eventType] The type of [SonarEvent] to retrieve.
     */
    private fun flushBeforeInternal(timestamp: Long, eventType: SonarEventType?): Collection<SonarEvent> {
        return if (eventType == null) {
            // Flush from event aggregator
            val flushed = flushBeforeFromSet(timestamp, this.events)
            // Removing by value from the full set, then from each event's type set, keeps both
            // views in step.
            events.removeAll(flushed.toSet())
            flushed.forEach { event ->
                val eventTypeSet = eventTypeMapping[event.getType()] ?: return@forEach
                eventTypeSet.remove(event)
            }
            flushed
        } else {
            // Flush from event type mapping
            val set = getDesiredSet(eventType)
            // Set equality means this matches both an unknown type and a type whose set exists but
            // has been emptied, so either case returns the shared empty list.
            if (set == EMPTY_SET)
                return EMPTY_LIST

            val flushed = flushBeforeFromSet(timestamp, set)
            // The flushed events are removed from the type set and also from events, which holds
            // every type.
            eventTypeMapping[eventType]?.removeAll(flushed.toSet())
            events.removeAll(flushed.toSet())
            flushed
        }
    }

    /**
     * Removes and returns all instances after the [timestamp], not including the event at that timestamp.
     * @param timestamp The timestamp reference point.
     * @param [eventType] The type of [SonarEvent] to retrieve.
     */
    private fun flushAfterInternal(timestamp: Long, eventType: SonarEventType?): Collection<SonarEvent> {
        return if (eventType == null) {
            // Flush from event aggregator
            val flushed = flushAfterFromSet(timestamp, this.events)
            this.events.removeAll(flushed.toSet())
            flushed.forEach { event ->
                val eventTypeSet = eventTypeMapping[event.getType()] ?: return@forEach
                eventTypeSet.remove(event)
            }
            flushed
        } else {
            // Flush from event type mapping
            val set = getDesiredSet(eventType)
            if (set == EMPTY_SET)
                return EMPTY_LIST

            val flushed = flushAfterFromSet(timestamp, set)
            eventTypeMapping[eventType]?.removeAll(flushed.toSet())
            this.events.removeAll(flushed.toSet())
            flushed
        }
    }

    /**
     * Returns the events in [set] occurring after the [timestamp], not including the event at that timestamp.
     * @param timestamp The timestamp number in nanoseconds.
     * @param set The [Set] of events to look through.
     */
    private fun flushAfterFromSet(timestamp: Long, set: Set<SonarEvent>): List<SonarEvent> {
        // For timestamps 10, 20, 30 and a timestamp of 20, the index is 2 and the slice is [30].
        val firstAfterIndex = getIndexOfFirstAfter(timestamp, set)
        if (firstAfterIndex < 0)
            return EMPTY_LIST

        return set.toList().slice(firstAfterIndex until set.count())
    }

    private fun flushAfterFromMetricSet(timestamp: Long, metricSet: Set<InternalMetricHistoryEntry>): List<InternalMetricHistoryEntry> {
        val firstAfterIndex = getIndexOfFirstMetricAfter(timestamp, metricSet)
        if (firstAfterIndex < 0)
            return EMPTY_METRICS_LIST

        return metricSet.toList().slice(firstAfterIndex until metricSet.count())
    }

    /**
     * Returns the events in [set] occurring before the [timestamp], not including the event at that timestamp.
     * @param timestamp The timestamp number in nanoseconds.
     * @param set The [Set] of events to look through.
     */
    private fun flushBeforeFromSet(timestamp: Long, set: Set<SonarEvent>): List<SonarEvent> {
        // For timestamps 10, 20, 30 and a timestamp of 20, the index is 0 and the slice is [10].
        val firstAfterIndex = getIndexOfLastBefore(timestamp, set)
        if (firstAfterIndex < 0)
            return EMPTY_LIST

        return set.toList().slice(0..firstAfterIndex)
    }

    private fun flushBeforeFromMetricSet(timestamp: Long, metricSet: Set<InternalMetricHistoryEntry>): List<InternalMetricHistoryEntry> {
        val firstAfterIndex = getIndexOfLastMetricBefore(timestamp, metricSet)
        if (firstAfterIndex < 0)
            return EMPTY_METRICS_LIST

        return metricSet.toList().slice(0..firstAfterIndex)
    }

    /**
     * Gets the index of the very last instance before the [timestamp], or -1 if there is none.
     * @param timestamp The timestamp reference point.
     */
    private fun getIndexOfLastBefore(timestamp: Long, eventSet: Set<SonarEvent>): Int {
        var index = 0
        var lastEventIndex = -1

        // The whole set is scanned without breaking, so the last matching index wins.
        for (event in eventSet) {
            if (event.timestampInNanos < timestamp) {
                lastEventIndex = index
            }
            ++index
        }

        return lastEventIndex
    }

    /**
     * Gets the index of the very last instance before the [timestamp], or -1 if there is none.
     * @param timestamp The timestamp reference point.
     */
    private fun getIndexOfLastMetricBefore(timestamp: Long, metricSet: Set<InternalMetricHistoryEntry>): Int {
        var index = 0
        var lastEventIndex = -1

        for (entry in metricSet) {
            if (entry.timeRecordedUTC < timestamp)
                lastEventIndex = index
            ++index
        }

        return lastEventIndex
    }

    /**
     * Removes and returns all stored events, or only those of [eventType] if it is given.
     * @param eventType The associated event type.
     */
    private fun flushInternal(eventType: SonarEventType?) : Collection<SonarEvent> {
        // Retrieve flushed events
        val flushed = getDesiredSet(eventType).toMutableList()

        // Remove them from storage.
        if (eventType == null) {
            this.events.clear()
            eventTypeMapping.clear()
            deviceMetricMapping.clear()
        } else {
            // A typed flush leaves metric histories untouched. Only a full flush clears them.
            eventTypeMapping[eventType]?.clear()
            this.events.removeAll(flushed.toSet())
        }

        return flushed
    }

    private fun getAllInternal(eventType: SonarEventType?) : Collection<SonarEvent> {
        val desiredSet = getDesiredSet(eventType)
        // toList returns a snapshot, so later adds or flushes do not change what the caller holds.
        return if (desiredSet == EMPTY_SET)
            EMPTY_LIST
        else
            desiredSet.toList()
    }

    /**
     * Gets the [TreeSet] representation of the entire storage if [eventType] is null. Otherwise, it will get the [TreeSet] representation of
     * matching event entries in the aggregator.
     * @param eventType The associated event type.
     */
    private fun getDesiredSet(eventType: SonarEventType?) : Set<SonarEvent> {
        return if (eventType == null) {
            events
        } else {
            // A missing type yields the shared empty set. Nothing is inserted into the map on
            // lookup.
            eventTypeMapping[eventType] ?: EMPTY_SET
        }
    }

    /**
     * Gets the [TreeSet] representation of the entire metric storage for an under the specific [metricType].
     * @param metrictype The associated metric type.
     */
    private fun getDesiredMetricSet(metrictype: metricType) : Set<InternalMetricHistoryEntry> {
        return deviceMetricMapping[metrictype]?.history ?: EMPTY_METRICS_SET
    }

    /**
     * Saves the data inside the [EventAggregator] to disk. This object will be serialized to disk. To reload data, please refer to
     * [SonarEventAggregator.load].
     */
    @Throws(IOException::class)
    private fun saveToDisk() {
        // The whole object, including all maps, is written to a file named by SERIALIZATION_KEY.
        // The relative name resolves against the process working directory.
        FileOutputStream(SERIALIZATION_KEY).use { fileOut ->
            ObjectOutputStream(fileOut).use { objectOut ->
                objectOut.writeObject(this)
            }
        }
    }

    /**
     * Reads a serialized [EventAggregator] from disk and adds its events into this [EventAggregator].
     */
    @Throws(IOException::class, ClassNotFoundException::class)
    private fun loadFromDisk() {
        val fileIn = FileInputStream(SERIALIZATION_KEY)
        val objectIn = ObjectInputStream(fileIn)
        // Only the stored events are taken from the file. Re-adding them through add() rebuilds
        // the type sets and metric histories under the currently requested caps and cadences. The
        // saved histories and requested metrics are not copied over.
        val retrieved = objectIn.readObject() as EventAggregator
        this.add(retrieved.events)
    }

    /**
     * Adds a [SonarEvent] into the aggregator.
     * @param event The [SonarEvent] to add.
     */
    override fun add(event: SonarEvent) : Boolean {
        // The type set and metric entries are filled before the event joins events. The method
        // always reports true, even when the event was already present.
        addToEventTypeMappingEntry(event)
        events.add(event)
        return true
    }

    /**
     * Adds a collection of [SonarEvent]'s into the aggregator.
     * @param eventCollection The [Collection] of [SonarEvent]'s to add.
     */
    override fun add(eventCollection: Collection<SonarEvent>) : Boolean {
        for (event in eventCollection) {
            add(event)
        }
        return true
    }

    override fun isEmpty() : Boolean {
        return isEmptyInternal(null)
    }

    /**
     * Returns true if the event aggregator has at least one instance of a [SonarEvent].
     */
    override fun isNotEmpty() : Boolean {
        return !isEmpty()
    }

    override fun process(sonarContext: SonarInternalContext) {
        // If a new MetricsHistory is requested, updates the cached maps
        val desiredDeviceMetrics = sonarContext.bootstrapResponse?.desiredDeviceMetrics
        // Each requested metric overwrites the entry with the same id. Ids absent from the
        // response keep their earlier settings. Caps are read on every add, so a new cap applies
        // from the next entry onward.
        desiredDeviceMetrics?.let { desiredMetrics ->
            desiredMetrics.map {
                requestedDeviceMetricMap[it.id] = it
            }
        }
    }

    /**
     * Returns true if the event aggregator is empty of instances of a [SonarEvent] under [type].
     * @param type The [SonarEventType]
     */
    override fun isEmpty(type: SonarEventType) : Boolean {
        return isEmptyInternal(type)
    }

    /**
     * Returns true if the event aggregator has at least one instance of a [SonarEvent] under [type].
     * @param type The [SonarEventType]
     */
    override fun isNotEmpty(type: SonarEventType) : Boolean {
        return !isEmpty(type)
    }

    /**
     * Retrieve the very first [count] number of [SonarEvent]'s in the aggregator or empty if it doesn't exist.
     * @param count The number of instances that needs to be retrieved.
     */
    override fun getFirst(count: Int) : Collection<SonarEvent> {
        return getFirstInternal(count, null)
    }

    /**
     * Retrieve the very first [count] number of [SonarEvent]'s and of type [type] in the aggregator or empty if it doesn't exist.
     * @param count The number of instances that needs to be retrieved.
     * @param type The [SonarEventType].
     */
    override fun getFirst(
        count: Int,
        type: SonarEventType
    ): Collection<SonarEvent> {
        return getFirstInternal(count, type)
    }

    override fun getLast(count: Int) : Collection<SonarEvent> {
        return getLastInternal(count, null)
    }

    override fun getLast(
        count: Int,
        type: SonarEventType
    ): Collection<SonarEvent> {
        return getLastInternal(count, type)
    }

    override fun getLastBefore(count: Int, timestamp: Long) : Collection<SonarEvent> {
        return getLastBeforeInternal(count, timestamp, null)
    }

    override fun getLastBefore(
        count: Int,
        timestamp: Long,
        type: SonarEventType
    ): Collection<SonarEvent> {
        return getLastBeforeInternal(count, timestamp, type)
    }

    override fun getFirstAfter(count: Int, timestamp: Long) : Collection<SonarEvent> {
        return getFirstAfterInternal(count, timestamp, null)
    }
    override fun getFirstAfter(
        count: Int,
        timestamp: Long,
        type: SonarEventType
    ): Collection<SonarEvent> {
        return getFirstAfterInternal(count, timestamp, type)
    }

    override fun getAll() : Collection<SonarEvent> {
        return getAllInternal(null)
    }

    override fun getAll(
        type: SonarEventType
    ): Collection<SonarEvent> {
        return getAllInternal(type)
    }

    override fun flushBefore(timestamp: Long): Collection<SonarEvent> {
        return flushBeforeInternal(timestamp, null)
    }

    /**
     * Removes and returns all instances before the [timestamp], not including the event at that timestamp.
     * @param timestamp The timestamp reference point.
     * @param [type] The type of [SonarEvent] to retrieve.
     */
    override fun flushBefore(
        timestamp: Long,
        type: SonarEventType
    ): Collection<SonarEvent> {
        return flushBeforeInternal(timestamp, type)
    }

    /**
     * Removes and returns all instances after the [timestamp], not including the event at that timestamp.
     * @param timestamp The timestamp reference point.
     */
    override fun flushAfter(timestamp: Long): Collection<SonarEvent> {
        return flushAfterInternal(timestamp, null)
    }

    /**
     * Removes and returns all instances after the [timestamp], not including the event at that timestamp.
     * @param timestamp The timestamp reference point.
     * @param [type] The type of [SonarEvent] to retrieve.
     */
    override fun flushAfter(
        timestamp: Long,
        type: SonarEventType
    ): Collection<SonarEvent> {
        return flushAfterInternal(timestamp, type)
    }

    /**
     * Removes and returns all stored events, also clearing all metric histories.
     */
    override fun flush(): Collection<SonarEvent> {
        return flushInternal(null)
    }

    override fun flush(
        type: SonarEventType
    ): Collection<SonarEvent> {
        return flushInternal(type)
    }

    override fun getMetricHistory(): Collection<MetricHistory> {
        return deviceMetricMapping.values.map { it.toExternalMetricHistory() }
    }

    override fun flushAllMetrics(): Map<metricType, InternalMetricHistory> {
        // HashMap.clone is shallow. The returned map holds the same InternalMetricHistory objects,
        // and clearing this map does not empty their histories.
        val flushedMetrics = deviceMetricMapping.clone() as Map<metricType, InternalMetricHistory>
        deviceMetricMapping.clear()
        return flushedMetrics
    }

    fun getMetricHistoryForMetricType(mType: metricType): MetricHistory? {
        return deviceMetricMapping[mType]?.toExternalMetricHistory()
    }

    /**
     * Returns the number of events in the event aggregator.
     */
    override fun count() : Int {
        return countInternal(null)
    }

    private fun countInternal(eventType: SonarEventType?): Int {
        return getDesiredSet(eventType).size
    }

    /**
     * Returns the number of instances of an event type [type] in the event aggregator.
     */
    override fun count(type: SonarEventType) : Int {
        return countInternal(type)
    }

    override fun count(metric: metricType): Int {
        return getDesiredMetricSet(metric).size
    }

    private fun countBeforeInternal(timestamp: Long, eventType: SonarEventType?): Int {
        val idx = getIndexOfLastBefore(timestamp, getDesiredSet(eventType))
        // Positions run from 0, so the last-before index plus one is the count. For 10, 20, 30
        // with a timestamp of 25, the index is 1 and the count is 2.
        return if (idx < 0)
            0
        else
            idx + 1
    }

    /**
     * Returns a number corresponding to the number of instances before the [timestamp].
     * @param timestamp The timestamp reference point.
     */
    override fun countBefore(timestamp: Long): Int {
        return countBeforeInternal(timestamp, null)
    }

    /**
     * Returns the number of events, of [eventType] if it is given, after the [timestamp]. Not including the event at that timestamp.
     * @param timestamp The timestamp reference point.
     * @param [eventType] The type of [SonarEvent] to count.
     */
    private fun countAfterInternal(timestamp: Long, eventType: SonarEventType?): Int {
        val set = getDesiredSet(eventType)

        val idx = getIndexOfFirstAfter(timestamp, set)
        if (idx < 0)
            return 0

        // For 10, 20, 30 with a timestamp of 15, the first-after index is 1, giving 3 - 1 = 2.
        return set.size - idx
    }

    /**
     * Returns a number corresponding to the number of instances after the [timestamp].
     * @param timestamp The timestamp reference point.
     */
    override fun countAfter(timestamp: Long): Int {
        return countAfterInternal(timestamp, null)
    }

    override fun countAfter(timestamp: Long, metric: metricType): Int {
        val metricSet = getDesiredMetricSet(metric)

        val idx = getIndexOfFirstMetricAfter(timestamp, metricSet)
        if (idx < 0)
            return 0

        return metricSet.size - idx
    }

    /**
     * Returns a number corresponding to the number of instances before [timestamp].
     * @param timestamp The timestamp reference point.
     */
    override fun countBefore(timestamp: Long, type: SonarEventType): Int {
        return countBeforeInternal(timestamp, type)
    }

    override fun countBefore(timestamp: Long, metric: metricType): Int {
        val idx = getIndexOfLastMetricBefore(timestamp, getDesiredMetricSet(metric))
        return if (idx < 0)
            0
        else
            idx + 1
    }

    /**
     * Returns a number corresponding to the number of instances after the [timestamp]
     * @param timestamp The timestamp reference point.
     */
    override fun countAfter(timestamp: Long, type: SonarEventType): Int {
        return countAfterInternal(timestamp, type)
    }

    /**
     * Empties and returns the stored history entries of the [metricType] [metric].
     */
    override fun flush(metric: metricType): Collection<InternalMetricHistoryEntry> {
        // The history is copied before it is cleared. The history object itself stays in the map
        // with its cadence.
        val flushed = getDesiredMetricSet(metric).toMutableList()
        deviceMetricMapping[metric]?.history?.clear()
        return flushed
    }

    override fun flushBefore(timestamp: Long, metric: metricType): Collection<InternalMetricHistoryEntry> {
        val metricSet = getDesiredMetricSet(metric)
        if (metricSet == EMPTY_METRICS_SET)
            return EMPTY_METRICS_LIST
        val flushed = flushBeforeFromMetricSet(timestamp, metricSet)
        deviceMetricMapping[metric]?.history?.removeAll(flushed.toSet())
        return flushed
    }

    override fun flushAfter(timestamp: Long, metric: metricType): Collection<InternalMetricHistoryEntry> {
        val metricSet = getDesiredMetricSet(metric)
        if (metricSet == EMPTY_METRICS_SET)
            return EMPTY_METRICS_LIST
        val flushed = flushAfterFromMetricSet(timestamp, metricSet)
        deviceMetricMapping[metric]?.history?.removeAll(flushed.toSet())
        return flushed
    }

    override fun getAll(metric: metricType): Collection<InternalMetricHistoryEntry> {
        val metricSet = getDesiredMetricSet(metric)
        return if (metricSet == EMPTY_METRICS_SET)
            EMPTY_METRICS_LIST
        else
            metricSet.toList()
    }

    override fun getFirstAfter(count: Int, timestamp: Long, metric: metricType): Collection<InternalMetricHistoryEntry> {
        val firstAfterIndex = getIndexOfFirstMetricAfter(timestamp, getDesiredMetricSet(metric))
        if (firstAfterIndex < 0)
            return EMPTY_METRICS_LIST

        // The limit keeps the slice inside the set. With 5 entries, a start of 2 and a count of 2,
        // indexes 2..3 are returned.
        val limit = min(getDesiredMetricSet(metric).count(), count + firstAfterIndex)
        return getDesiredMetricSet(metric).toList().slice(firstAfterIndex until limit)
    }

    override fun isEmpty(metric: metricType): Boolean {
        return getDesiredMetricSet(metric).isEmpty()
    }

    override fun isNotEmpty(metric: metricType): Boolean {
        return !isEmpty(metric)
    }

    override fun getFirst(count: Int, metric: metricType): Collection<InternalMetricHistoryEntry> {
        val limit = min(count, getDesiredMetricSet(metric).count())
        return getDesiredMetricSet(metric).toList().slice(0 until limit)
    }

    override fun getLast(count: Int, metric: metricType): Collection<InternalMetricHistoryEntry> {
        val metricSet = getDesiredMetricSet(metric)
        return metricSet.toList().slice(max(0, metricSet.size - count) until metricSet.size)
    }

    private fun getFirstAfterInternal(count: Int, timestamp: Long, eventType: SonarEventType?): Collection<SonarEvent> {
        val firstAfterIndex = getIndexOfFirstAfter(timestamp, getDesiredSet(eventType))
        if (firstAfterIndex < 0)
            return EMPTY_LIST

        // With 5 events, a first-after index of 2 and a count of 10, the limit is 5 and indexes
        // 2..4 are returned.
        val limit = min(getDesiredSet(eventType).count(), count + firstAfterIndex)
        return getDesiredSet(eventType).toList().slice(firstAfterIndex until limit)
    }

    /**
     * Returns the index of the first element in [eventSet] occurring after the [timestamp] point,
     * or -1 if there is none.
     * @param timestamp The timestamp reference point.
     * @param eventSet The [Set] of events to look through.
     */
    private fun getIndexOfFirstAfter(timestamp: Long, eventSet: Set<SonarEvent>): Int {
        var index = 0
        var firstEventIndex = -1

        for (event in eventSet) {
            // The comparison is strict. An event at exactly the timestamp is neither before nor
            // after, so it is skipped by every before/after query.
            if (event.timestampInNanos > timestamp) {
                firstEventIndex = index
                break
            }

            ++index
        }

        return firstEventIndex
    }

    private fun getIndexOfFirstMetricAfter(timestamp: Long, metricEntrySet: Set<InternalMetricHistoryEntry>): Int {
        var index = 0
        var firstEventIndex = -1

        for (entry in metricEntrySet) {
            if (entry.timeRecordedUTC > timestamp) {
                firstEventIndex = index
                break
            }

            ++index
        }

        return firstEventIndex
    }

    override fun getLastBefore(count: Int, timestamp: Long, metric: metricType): Collection<InternalMetricHistoryEntry> {
        val metricSet = getDesiredMetricSet(metric)
        val lastBeforeIndex = getIndexOfLastMetricBefore(timestamp, metricSet)
        if (lastBeforeIndex < 0)
            return EMPTY_METRICS_LIST

        // The window ends at the last entry before the timestamp. With an index of 4 and a count
        // of 3, it covers indexes 2..4.
        return metricSet.toList().slice(max(0, lastBeforeIndex - count + 1)..lastBeforeIndex)
    }

    private fun getLastBeforeInternal(
        count: Int,
        timestamp: Long,
        eventType: SonarEventType?
    ): Collection<SonarEvent> {
        val desiredSet = getDesiredSet(eventType)
        val lastBeforeIndex = getIndexOfLastBefore(timestamp, desiredSet)
        if (lastBeforeIndex < 0)
            return EMPTY_LIST

        // With a last-before index of 4 and a count of 3, the slice is 2..4. A count of 0 gives
        // the range 5..4, which is empty.
        return desiredSet.toList().slice(max(0, lastBeforeIndex - count + 1)..lastBeforeIndex)
    }

    private fun isEmptyInternal(eventType: SonarEventType?): Boolean {
        return getDesiredSet(eventType).isEmpty()
    }

    private fun getFirstInternal(count: Int, eventType: SonarEventType?): Collection<SonarEvent> {
        // A negative count makes the limit negative, so the range is empty and an empty list is
        // returned.
        val limit = min(count, getDesiredSet(eventType).count())
        return getDesiredSet(eventType).toList().slice(0 until limit)
    }

    private fun getLastInternal(count: Int, eventType: SonarEventType?): Collection<SonarEvent> {
        val desiredSet = getDesiredSet(eventType)
        // With 5 events and a count of 2, the slice is 3 until 5. A count larger than the size
        // returns the whole set, and a negative count gives an empty range.
        return desiredSet.toList().slice(max(0, desiredSet.size - count) until desiredSet.count())
    }

    override fun updatePreferences(sonarConfig: SonarConfigInterface) {
        TODO("Not yet implemented")
    }

    /**
     * Flushes all stored events and metric histories and forgets the requested device metrics.
     */
    override fun removeInstance() {
        // flush() clears events, type sets and metric histories. Clearing the requested metrics
        // afterwards means new histories fall back to the default cap and a cadence of 0.
        flush()
        requestedDeviceMetricMap.clear()
    }

    /**
     * This will attempt to save the contents from memory into a storage solution, so it can be retrieved later.
     */
    @Throws(IOException::class)
    override fun save() {
        saveToDisk()
    }

    /**
     * This will attempt to load data from storage into memory, so it can be used for ingestion.
     * Throws [IllegalStateException] if the aggregator already holds events.
     */
    @Throws(IOException::class, ClassNotFoundException::class)
    override fun load() {
        // Only events are checked. Metric histories already held are kept, and entries built from
        // the loaded events are added to them.
        if (events.isNotEmpty()) {
            throw IllegalStateException("EventAggregator is not empty")
        }

        loadFromDisk()
    }

    companion object {
        @JvmStatic
        val INSTANCE: EventAggregator = EventAggregator()
        private val EMPTY_LIST = emptyList<SonarEvent>()
        private val EMPTY_SET = emptySet<SonarEvent>()
        private val EMPTY_METRICS_LIST = emptyList<InternalMetricHistoryEntry>()
        private val EMPTY_METRICS_SET = emptySet<InternalMetricHistoryEntry>()
        /**
         * This is the default history cap when a metric was not requested or has no historySize.
         */
        private val MAX_HISTORY_SIZE = 100L
    }

    /**
     * This is an instance property, so it is written out with the object on save.
     */
    val SERIALIZATION_KEY = "Sonar_deviceEventAggregator"
}
