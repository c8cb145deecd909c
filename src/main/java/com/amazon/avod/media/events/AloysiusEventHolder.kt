/*
 * Declares a singleton that is both a media event queue listener and a QA test feature, with a
 * debug-override boolean setting for in-memory event caching that defaults to false.
 */
package com.amazon.avod.media.events

import amazon.android.config.ConfigBase
import amazon.android.config.ConfigType
import amazon.android.config.ConfigurationValue

import com.amazon.avod.qahooks.QATestFeature

import java.util.concurrent.ConcurrentHashMap

/**
 * A media event queue listener exposed as a QA test feature.
 */
object AloysiusEventHolder : MediaEventQueueListener, QATestFeature {
    /**
     * The map is created on first access and allows concurrent reads and writes.
     */
    private val mEventsByAppInstanceId by lazy { ConcurrentHashMap<Any, Any>() }

    override fun newEvent(event: MediaEventQueue.PersistentMediaEvent) {
    }

    object Config: ConfigBase(null) {
        val mCacheAloysiusEventsInMemory: ConfigurationValue<Boolean> = newBooleanConfigValue(
                "cacheAloysiusEventsInMemory", false, ConfigType.DEBUG_OVERRIDES)
    }
}
