/*
 * Starts Sonar handling for playback-started events whose type, live or VOD, is enabled in config.
 * It passes the live flag to the controller for every event.
 */
package com.amazon.avod.sonarclientsdk.monitor

import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface
import com.amazon.avod.sonarclientsdk.controller.SonarController
import com.amazon.avod.sonarclientsdk.event.PlaybackStartedEvent
import com.amazon.avod.sonarclientsdk.platform.SonarEventBus
import com.google.common.eventbus.Subscribe

class PlaybackStartedEventMonitor(private val sonarConfig: SonarConfigInterface,
                                  eventBus: SonarEventBus,
                                  private val sonarController: SonarController):
        SonarEventMonitorBase(eventBus) {

    init {
        // Registers itself on construction, unlike monitors built by MonitorController.
        enable()
    }

    private fun shouldStartOnEvent(event: PlaybackStartedEvent): Boolean {
        // A live event needs the live flag and a VOD event needs the VOD flag; the other flag is
        // ignored.
        return (event.isLive && sonarConfig.isSonarSdkEnabledOnLive) ||
                (!event.isLive && sonarConfig.isSonarSdkEnabledOnVOD)
    }

    @Subscribe
    fun handlePlaybackStartedEvent(event: PlaybackStartedEvent) {
        
        //Add the event to the aggregator and handle playback
        if (shouldStartOnEvent(event)) {
            // Only allowed events feed the aggregator and start playback handling. The context
            // notification below runs for every event.
            getAggregator().add(event)
            sonarController.handlePlaybackStarted(event.consumptionId, event.titleId)
        }
        
        // Call propagateSessionContextNotification
        sonarController.propagateSessionContextNotification(event.isLive)
    }
}
