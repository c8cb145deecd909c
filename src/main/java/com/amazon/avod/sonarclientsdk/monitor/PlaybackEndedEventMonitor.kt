/*
 * Subscribes to PlaybackEndedEvent on the event bus passed in, and each event it receives triggers
 * the controller's playback-ended handling. The event's own fields are not read.
 */
package com.amazon.avod.sonarclientsdk.monitor

import com.amazon.avod.sonarclientsdk.controller.SonarController
import com.amazon.avod.sonarclientsdk.event.PlaybackEndedEvent
import com.amazon.avod.sonarclientsdk.platform.SonarEventBus
import com.google.common.eventbus.Subscribe

/**
 * Registers on the bus when built and hands each [PlaybackEndedEvent] to the controller.
 */
class PlaybackEndedEventMonitor(eventBus: SonarEventBus,
                       private val sonarController: SonarController) : SonarEventMonitorBase(eventBus) {
    /**
     * enable comes from SonarEventMonitorBase; calling it here means no separate start call is
     * needed after the monitor is constructed.
     */
    init {
        enable()
    }

    @Subscribe
    fun handlePlaybackEndedEvent(event: PlaybackEndedEvent) {
        sonarController.handlePlaybackEnded()
    }
}
