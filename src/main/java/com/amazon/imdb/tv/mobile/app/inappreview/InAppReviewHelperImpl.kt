package com.amazon.imdb.tv.mobile.app.inappreview

import com.amazon.imdb.tv.logging.piiAwareLogger

import com.amazon.imdb.tv.mobile.app.rn.nativemodules.EventEmitter
import com.facebook.react.bridge.Arguments

import org.slf4j.Logger

class InAppReviewHelperImpl : InAppReviewHelper {
    private val logger: Lazy<Logger> = piiAwareLogger(this)

    override fun emitInAppReviewEvent(eventEmitter: EventEmitter.Companion?, eta: Int) {
        // The event name and key are what the JavaScript listener reads. Renaming either one
        // breaks that listener.
        val map = Arguments.createMap()
        // The eta argument is sent as the watch time in minutes.
        map.putInt("totalWatchtimeMinutes", eta)
        EventEmitter.sendEvent("InAppReviewsPromptEvent", map)
    }
}
