package com.amazon.avod.media.playback.util

import com.amazon.avod.media.TimeSpan

/**
 * Canonically, an event is represented by its temporal depth, or [duration]. Instances contain the
 * event [startTime] and join it with its [endTime] to construct a [duration].
 *
 * Explicitly the class is not meant to parse an event with the [TimeSpan.now]. So when instances
 * are constructed, an event [startTime] is assumed to have already happened by that moment in time.
 * Although the [endTime] may be [TimeSpan.now] but should be explicitly set when possible.
 *
 * @param startTime The start time of this event
 */
class EventDuration(@JvmField val startTime: TimeSpan) {
    /**
     * End time of this event, or null while the event is still running.
     */
    @JvmField
    var endTime: TimeSpan? = null

    /**
     * Get the duration of this event.
     *
     * If end time has not been set, the duration is calculated as the time since event start.
     *
     * @return
     *               [TimeSpan] duration of the event
     */
    val duration: TimeSpan
        get() = if (endTime != null) {
            // The arguments are start then end. While endTime is null, each read measures up to
            // now, so the value keeps growing until the end is set.
            TimeSpan.difference(startTime, endTime!!)
        } else TimeSpan.difference(startTime, TimeSpan.now())

}
