/*
 * Adapts Rothko player events to PlayerListener callbacks. Each inner class wraps one
 * PlayerListener, reads the payload of one event type and forwards it to the matching callback.
 * Being inner classes, they share the outer logger. Content state, timeline and playback state
 * changes are logged at debug level, both error kinds at error level, and time data changes are
 * not logged.
 */
package com.amazon.imdb.tv.player.listener.rothko

import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.imdb.tv.player.listener.PlayerListener
import com.amazon.video.sdk.player.EventListener
import com.amazon.video.sdk.player.PlaybackStateChangeCallback
import com.amazon.video.sdk.player.PlayerEvent

/**
 * Provides listeners for the Rothko player events that forward each event to a [PlayerListener].
 * [listenersMap] holds the event listeners created for each [PlayerListener].
 */
internal class RothkoPlayerEventListeners constructor() {
    val logger by piiAwareLogger()

    /**
     * Declared as var, so the whole map can be replaced. It is a plain HashMap, so keys follow
     * PlayerListener's equals and hashCode, and because each value is a set, an EventListener
     * added twice for one PlayerListener is stored once.
     */
    var listenersMap: MutableMap<PlayerListener, MutableSet<EventListener<out PlayerEvent>>> = HashMap()

    inner class ContentStateChangeEventListener(val playerListener: PlayerListener) : EventListener<PlayerEvent.ContentStateChange> {
        override fun on(event: PlayerEvent.ContentStateChange) {
            event.contentState.let {
                logger.debug("ContentStateChangeEventListener#on : $it")
                playerListener.onContentStateChange(it)
            }
        }
    }

    /**
     * Forwards each time data change without logging, unlike the other payload listeners.
     */
    inner class TimeDataChangeEventListener(val playerListener: PlayerListener) : EventListener<PlayerEvent.TimeDataChange> {
        override fun on(event: PlayerEvent.TimeDataChange) {
            event.timeData.let {
                playerListener.onTimeDataChange(it)
            }
        }
    }

    inner class TimelineChangeEventListener(val playerListener: PlayerListener) : EventListener<PlayerEvent.TimelineChange> {
        override fun on(event: PlayerEvent.TimelineChange) {
            event.timeline.let {
                logger.debug("TimelineChangeEventListener#on : $it")
                playerListener.onTimelineChange(it)
            }
        }
    }

    /**
     * Reads nothing from the event and forwards only the end notification.
     */
    inner class TimelineEndedEventListener(val playerListener: PlayerListener) : EventListener<PlayerEvent.TimelineEnded> {
        override fun on(event: PlayerEvent.TimelineEnded) {
            logger.debug("TimelineEndedEventListener#on")
            playerListener.onTimelineEnded()
        }
    }

    inner class ContentErrorEventListener(val playerListener: PlayerListener) : EventListener<PlayerEvent.ContentError> {
        override fun on(event: PlayerEvent.ContentError) {
            event.playbackError.let {
                logger.error("ContentErrorEventListener#on : $it")
                playerListener.onContentError(it)
            }
        }
    }

    /**
     * ContentError goes to onContentError while PlayerError goes to onPlaybackError, though both
     * pass the event's playbackError.
     */
    inner class PlayerErrorEventListener(val playerListener: PlayerListener) : EventListener<PlayerEvent.PlayerError> {
        override fun on(event: PlayerEvent.PlayerError) {
            event.playbackError.let {
                logger.error("PlayerErrorEventListener#on : $it")
                playerListener.onPlaybackError(it)
            }
        }
    }

    /**
     * Implements PlaybackStateChangeCallback rather than a generic EventListener like the other
     * listeners.
     */
    inner class PlaybackStateChangeEventListener(val playerListener: PlayerListener) : PlaybackStateChangeCallback {
        override fun on(event: PlayerEvent.PlaybackStateChange) {
            event.playbackState.let {
                logger.debug("PlaybackStateChangeEventListener#on : $it")
                playerListener.onPlaybackStateChange(it)
            }
        }
    }
}
