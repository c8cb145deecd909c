package com.amazon.avod.sonarclientsdk.event

import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventType

/**
 * Posted when the player is closed; it carries only its time.
 */
class PlayerClosedEvent(timestampInNanoseconds: Long) : SonarEvent(SonarEventType.PlayerClosed, timestampInNanoseconds)
