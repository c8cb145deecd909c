package com.amazon.avod.sonarclientsdk.event

import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventType

/**
 * Posted when the network goes down; it carries only its time (type Network, which the outage
 * condition processor matches).
 */
class NetworkOutageEvent(timestampInNanoseconds: Long) : SonarEvent(SonarEventType.Network, timestampInNanoseconds)
