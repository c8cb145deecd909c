package com.amazon.imdb.tv.mobile.app.player.updateLinearContent

/**
 * When a programme airs, as epoch milliseconds (UTC).
 */
data class ScheduleTime(
    val startDateTimestampUTC: Long,
    val endDateTimestampUTC: Long
)
