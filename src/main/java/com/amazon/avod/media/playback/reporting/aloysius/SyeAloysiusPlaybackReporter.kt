package com.amazon.avod.media.playback.reporting.aloysius

import com.amazon.avod.event.PlaybackEventTransport
import com.amazon.avod.media.ads.internal.config.AdsConfig
import com.amazon.avod.media.events.MediaEventQueue
import com.amazon.avod.media.service.AVODServiceConfig
import com.amazon.avod.playback.session.ConsumptionIdProvider
import com.amazon.avod.playback.sye.events.BitstreamEvent
import com.amazon.avod.playback.sye.events.SyePlaybackStartEvent
import com.amazon.avod.util.DLog
import com.google.common.eventbus.Subscribe

/**
 * The consumption ID is fixed to id for the reporter's whole life.
 */
open class SyeAloysiusPlaybackReporter(queue: MediaEventQueue, transport: PlaybackEventTransport?,
                                          id: String) : AloysiusPlaybackReporter(queue, null, transport,
        null, ConsumptionIdProvider().apply { _consumptionId = id}, true, AloysiusPlaybackStateTracker.getInstance(),
        AdsConfig.getInstance(), AVODServiceConfig.SingletonHolder.INSTANCE) {
    @Subscribe
    @Synchronized
    open fun handleBitstreamEvent(event: BitstreamEvent?) {
        // Bitstream events go onto the queue unchanged, under the same lock as the other events.
        mMediaEventQueue.add(event!!)
    }

    @Synchronized
    override fun produce() {
        // Periodic updates carry no timestamp, unlike the start events below.
        mMediaEventQueue.add(createMediaEvent(AloysiusPlaybackReporter.PlaybackMediaEvent.Action.Update,
                AloysiusPlaybackReporter.PlaybackMediaEvent.ContentContext.Feature, null))
        DLog.logf("Aloysius: Update")
    }

    @Synchronized
    override fun handleSyePlaybackStartEvent(event: SyePlaybackStartEvent?) {
        // The state tracker and the started flag are updated before either start event is queued.
        mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.MainStart)

        mPlaybackStarted = true

        // Make the start produce be a context action
        mMediaEventQueue.add(createMediaEvent(AloysiusPlaybackReporter.PlaybackMediaEvent.Action.Context,
                AloysiusPlaybackReporter.PlaybackMediaEvent.ContentContext.Feature, event!!.mEventTimeStamp))
        // The timestamp is read before the null check, so a null event throws here and nothing is
        // queued. The Start event follows Context and shares its timestamp.
        DLog.logf("Aloysius: Context")

        // Make the end produce be a start action
        mMediaEventQueue.add(createMediaEvent(AloysiusPlaybackReporter.PlaybackMediaEvent.Action.Start,
                AloysiusPlaybackReporter.PlaybackMediaEvent.ContentContext.Feature, event.mEventTimeStamp))
    }
}
