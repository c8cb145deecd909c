/*
 * Subscribes to PlayerClosedEvent on the event bus passed in, and each event it receives triggers
 * the controller's player-closed handling. The event's own fields are not read.
 */
package com.amazon.avod.sonarclientsdk.monitor

import com.amazon.avod.sonarclientsdk.controller.SonarController
import com.amazon.avod.sonarclientsdk.event.PlayerClosedEvent
import com.amazon.avod.sonarclientsdk.platform.SonarEventBus
import com.google.common.eventbus.Subscribe

/**
 * Registers on the bus when built and hands each [PlayerClosedEvent] to the controller.
 */
class PlayerClosedEventMonitor(eventBus: SonarEventBus,
                       private val sonarController: SonarController) : SonarEventMonitorBase(eventBus) {
    /**
     * enable comes from SonarEventMonitorBase; calling it here means no separate start call is
     * needed after the monitor is constructed.
     */
    init {
        enable()
    }

    @Subscribe
    fun handlePlayerClosedEvent(event: PlayerClosedEvent) {
        sonarController.handlePlayerClosed()
    }
}
