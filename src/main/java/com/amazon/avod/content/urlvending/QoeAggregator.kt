/*
 * Turns download and playback events into smoothed QoE figures. Each manifest or fragment download
 * feeds several rolling aggregators per metric: an average, the difference between the new sample
 * and that average, and a separately smoothed raw value. Sample counts for each aggregator come
 * from the QoE config. Buffering start and stop calls feed two sliding-window trackers, one
 * counting events and one summing durations. A duration is recorded only when a stop follows a
 * start.
 */
package com.amazon.avod.content.urlvending

import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.framework.util.IntRollingStatisticsAggregator
import com.amazon.avod.media.playback.util.EventDuration
import com.amazon.avod.media.playback.util.SlidingWindowEventDurationTracker
import com.amazon.avod.media.playback.util.SlidingWindowEventTracker
import java.util.concurrent.TimeUnit

/**
 * Aggregates the QoE (Quality of Experience) events. It exposes:
 * - rolling averages of selected events
 * - the count and duration of buffering events within a sliding window
 */
open class QoeAggregator(networkName: String, qoeConfig: QoeConfigInterface) : QoeAggregatorInterface {

    private val avgBandwidthBpsAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForAvgBandwidth)
    private val avgLatencyMillisAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForAvgLatency)
    private val bandwidthChangeBpsAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForBandwidthChangeSmoothing)
    private val latencyChangeMillisAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForLatencyChangeSmoothing)
    private val bitrateBpsAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForBitrateSmoothing)
    private val frontBufferSizeMillisAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForFrontBufferSizeSmoothing)
    /**
     * Every buffering start counts as one event here, whether or not a buffering duration is
     * already open.
     */
    private val bufferingEventCountTracker = SlidingWindowEventTracker(qoeConfig.windowLengthForTrackingBufferingEvent, 1000)
    private val bufferingEventDurationTracker = SlidingWindowEventDurationTracker(qoeConfig.windowLengthForTrackingBufferingEvent)

    private val avgManifestLatencyMillisAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForManifestAvgLatency)
    private val manifestLatencyChangeMillisAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForManifestLatencyChangeSmoothing)
    private val latencyMillisAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForLatencySmoothing)
    private val bandwidthBpsAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForBandwidthSmoothing)
    private val manifestLatencyMillisAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForManifestLatencySmoothing)
    /**
     * Incremented once for each manifest download and once for each fragment download. Buffer
     * fullness updates do not change it, and setSampleCount can overwrite it.
     */
    private var sampleCount = 0

    override fun getAvgBandwidthBps(): Int = avgBandwidthBpsAggregator.average

    override fun getAvgLatencyMillis(): Int {
        return avgLatencyMillisAggregator.average
    }

    override fun getManifestLatencyChangeMillis(): Int {
        return manifestLatencyChangeMillisAggregator.average
    }

    override fun getLatencyChangeMillis(): Int {
        return latencyChangeMillisAggregator.average
    }

    override fun getBitrateBps(): Int {
        return bitrateBpsAggregator.average
    }

    override fun getBandwidthChangeBps(): Int {
        return bandwidthChangeBpsAggregator.average
    }

    override fun getNumOfBufferingEvent(): Int {
        return bufferingEventCountTracker.eventCount
    }

    override fun getTimeSpentBufferingMillis(): Int {
        return bufferingEventDurationTracker.getTotalDurationInMillis()
    }

    override fun getSampleCount(): Int {
        return sampleCount
    }

    override fun getAvgManifestLatencyMillis(): Int = avgManifestLatencyMillisAggregator.average


    override fun getManifestLatencyMillis(): Int {
        return manifestLatencyMillisAggregator.average
    }

    override fun getLatencyMillis(): Int {
        return latencyMillisAggregator.average
    }

    override fun getBandwidthBps(): Int = bandwidthBpsAggregator.average

    override fun getFrontBufferSizeMillis(): Int {
        return frontBufferSizeMillisAggregator.average
    }

    override fun handleManifestDownloadedEvent(manifestLatencyNanos: Long) {
        // Nanoseconds are truncated to whole milliseconds before narrowing. For example, 1_999_999
        // ns becomes 1 ms.
        val manifestLatencyMillis = TimeUnit.NANOSECONDS.toMillis(manifestLatencyNanos).toInt()
        avgManifestLatencyMillisAggregator.addSample(manifestLatencyMillis)
        // This runs after the sample has been added to the average aggregator, so the deviation is
        // measured against an average that already includes the new sample.
        manifestLatencyChangeMillisAggregator.addSample(manifestLatencyMillis - avgManifestLatencyMillis)
        manifestLatencyMillisAggregator.addSample(manifestLatencyMillis)

        // A manifest download counts as one sample even though it updates three aggregators.
        setSampleCount(getSampleCount() + 1)
    }

    override fun handleFragmentDownloadedEvent(bandwidthBps: Long, latencyNanos: Long, bitrateBps: Int) {
        val bandwidthBpsInt = bandwidthBps.toInt()
        avgBandwidthBpsAggregator.addSample(bandwidthBpsInt)
        // This uses the same ordering as the manifest path: the bandwidth average read here
        // already includes the sample added on the line above.
        bandwidthChangeBpsAggregator.addSample(bandwidthBpsInt - avgBandwidthBps)
        bandwidthBpsAggregator.addSample(bandwidthBpsInt)

        val latencyMillis = TimeUnit.NANOSECONDS.toMillis(latencyNanos).toInt()
        avgLatencyMillisAggregator.addSample(latencyMillis)
        // The latency deviation is likewise measured against an average that already includes the
        // new latency sample.
        latencyChangeMillisAggregator.addSample(latencyMillis - avgLatencyMillis)
        latencyMillisAggregator.addSample(latencyMillis)

        bitrateBpsAggregator.addSample(bitrateBps)
        // One fragment download counts as a single sample, even though it updates seven
        // aggregators.
        setSampleCount(getSampleCount() + 1)
    }

    override fun handleBufferFullnessChangedEvent(frontBufferSizeNanos: Long) {
        val frontBufferSizeMillis = TimeUnit.NANOSECONDS.toMillis(frontBufferSizeNanos).toInt()
        // This feeds only the front buffer aggregator and leaves sampleCount unchanged.
        frontBufferSizeMillisAggregator.addSample(frontBufferSizeMillis)
    }

    override fun onBufferingStart() {
        // The event timestamp and the duration start time come from two separate now() calls, so
        // they can differ slightly.
        bufferingEventCountTracker.recordEvent(TimeSpan.now())
        val eventStartTime = TimeSpan.now()
        // Only one buffering event is tracked at a time
        if (bufferingEventDurationTracker.currentEventDuration == null) {
            bufferingEventDurationTracker.currentEventDuration = EventDuration(eventStartTime)
        }
    }

    override fun onBufferingStop() {
        val eventEndTime = TimeSpan.now()
        // The open event is closed with the stop time, moved to the completed durations, and then
        // cleared so the next start can open a new one. A stop with no open event does nothing.
        synchronized(bufferingEventDurationTracker) {
            val currentEventDuration = bufferingEventDurationTracker.currentEventDuration
            if (currentEventDuration != null) {
                currentEventDuration.endTime = eventEndTime
                bufferingEventDurationTracker.eventDurations.add(currentEventDuration)
                bufferingEventDurationTracker.currentEventDuration = null
            }
        }
    }

    /**
     * This replaces the counter outright. Both download handlers use it to increment the counter
     * through getSampleCount.
     */
    override fun setSampleCount(sampleCount: Int) {
        this.sampleCount = sampleCount
    }
}
