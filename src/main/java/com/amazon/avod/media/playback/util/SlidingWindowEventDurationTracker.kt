package com.amazon.avod.media.playback.util

import android.annotation.SuppressLint

import com.amazon.avod.media.TimeSpan

import java.util.LinkedList

import kotlin.math.min

/**
 * Canonically, an event is represented by its temporal depth, or duration. An event is defined for
 * the purposes of this class as simply having an [EventDuration]. This tracker sums the duration
 * of tracked events.
 *
 * "Sliding window" means events are not permanent but are included for a specified time interval
 * from given lower and upper interval bounds. For example, choosing a 20 second length
 * ([windowLength]) implies the tracker only records events occurring within the last 20 seconds.
 *
 * @param length
 *               The sliding window length for tracking events provided by [TimeSpan]
 */
class SlidingWindowEventDurationTracker(length: TimeSpan) {

    /**
     * Doubly linked list of event durations and their times of occurrence. LinkedList is used since
     * elements need to be visited by previous and next links; also exhibits FIFO capabilities.
     */
    @JvmField
    val eventDurations: LinkedList<EventDuration> = LinkedList()

    /**
     * The window length is fixed at construction; each query slides the window to end at the
     * current time.
     */
    @JvmField
    val windowLength: TimeSpan = length

    /**
     * Holds a reference to the [EventDuration] which is currently active or 'in-flight'. If no
     * duration is currently running, this will be null.
     */
    @JvmField
    var currentEventDuration: EventDuration? = null

    /**
     * Return the total time duration of all events within the window. Events outside the window not
     * counted. It's possible to track a single event across multiple windows but not an essential
     * use case at this time, truncation of oversized duration is okay.
     *
     * @return integer milliseconds
     */
    @SuppressLint("NewApi")
    fun getTotalDurationInMillis(): Int {
        // Enforce atomicity to prevent interruptions while we modify the queue
        synchronized(this) {
            // Should be the oldest relative to all other events
            val headOfEventWindow = TimeSpan.difference(TimeSpan.now(), windowLength)
            // Iterate through all events in the queue and inspect their age.
            // We only care about events within a time sliding interval. Accumulate their total
            // duration.
            var totalValidEventDuration = 0
            // An explicit iterator lets expired events be removed during the scan without a
            // ConcurrentModificationException.
            val iterator = eventDurations.iterator()
            while (iterator.hasNext()) {
                val event = iterator.next()
                var eventDurationPart: Long
                // Events that start inside the window count in full. Events that start before it
                // need a non-null endTime, or the next branch throws.
                if (event.startTime > headOfEventWindow) {
                    eventDurationPart = event.duration.totalMilliseconds
                } else if (event.endTime!! > headOfEventWindow) {
                    // Only the part after the window head counts. With a 20 s window at now = 100
                    // s the head is 80 s, so an event from 70 s to 85 s adds 5000 ms.
                    eventDurationPart = TimeSpan.difference(
                        event.endTime!!, headOfEventWindow
                    ).totalMilliseconds
                } else {
                    // This event didn't finish inside the interval, remove from tracking collection
                    iterator.remove()
                    // No time to add since it didn't occur inside the given window.
                    eventDurationPart = 0
                }
                // Each part is narrowed to Int. The millisecond total must stay below
                // Int.MAX_VALUE, which is about 24.8 days.
                totalValidEventDuration += eventDurationPart.toInt()
            }

            // Account for any current active duration. We truncate this to the entire window since
            // that's the maximum possible duration anyway but that is probably a significant
            // difference in duration with the actual duration.
            // We could calculate theoretically the portion of the current duration which would exist
            // inside the window, but this small fidelity requirement is not needed at the moment.
            // Truncate the actual portion of the duration inside the window.
            if (currentEventDuration != null) {
                // The in-flight event is capped at the window length. An event running for 30 s in
                // a 20 s window adds 20000 ms.
                totalValidEventDuration += min(
                    currentEventDuration!!.duration.totalMilliseconds,
                    windowLength.totalMilliseconds
                )
                    .toInt()
            }
            return totalValidEventDuration
        }
    }

}
