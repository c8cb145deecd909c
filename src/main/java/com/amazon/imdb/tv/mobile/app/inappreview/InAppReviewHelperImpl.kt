/*
 * Passes the user's total watch time to the React Native layer as an "InAppReviewsPromptEvent"
 * with one integer field, sent through EventEmitter's static sendEvent.
 */
package com.amazon.imdb.tv.mobile.app.inappreview

import com.amazon.imdb.tv.logging.piiAwareLogger

import com.amazon.imdb.tv.mobile.app.rn.nativemodules.EventEmitter
import com.facebook.react.bridge.Arguments

import org.slf4j.Logger

class InAppReviewHelperImpl : InAppReviewHelper {
    private val logger: Lazy<Logger> = piiAwareLogger(this)

    override fun emitInAppReviewEvent(eventEmitter: EventEmitter.Companion?, totalWatchtimeMinutes: Int) {
        val map = Arguments.createMap()
        map.putInt("totalWatchtimeMinutes", totalWatchtimeMinutes)
        EventEmitter.sendEvent("InAppReviewsPromptEvent", map)
    }
}
