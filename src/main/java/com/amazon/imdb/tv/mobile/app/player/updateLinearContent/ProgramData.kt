/*
 * Pairs a program's name with its scheduled start and end times.
 */
package com.amazon.imdb.tv.mobile.app.player.updateLinearContent

data class ProgramData (
    val name: String,
    val scheduleTime: ScheduleTime,
)
