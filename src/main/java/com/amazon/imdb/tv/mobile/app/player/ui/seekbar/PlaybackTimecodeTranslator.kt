/*
 * Holds two public mutable fields, both starting at zero, in milliseconds.
 */
package com.amazon.imdb.tv.mobile.app.player.ui.seekbar

/**
 * Turns the player's position into the timecode shown on the seek bar: for live content the
 * position is an epoch time and the programme's start is taken off it.
 */
class PlaybackTimecodeTranslator {
    @JvmField
    var mStartTimeUTCInMs: Long = 0L

    @JvmField
    var mCurrentPlayheadPositionInMs: Long = 0L
}
