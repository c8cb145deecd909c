/*
 * Holds one channel's identity, its current program and its queue of upcoming programs.
 */
package com.amazon.imdb.tv.mobile.app.player.updateLinearContent

data class ChannelData (
    var contentId: String,
    var name: String,
    var currentProgram: ProgramData?,
    val comingUpNext: ArrayDeque<ProgramData>?,
)
