package com.amazon.avod.sonarclientsdk.event

import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventType

/**
 * Posted when playback ends; it carries only its time.
 */
class PlaybackEndedEvent(timestampInNanoseconds: Long) : SonarEvent(SonarEventType.PlaybackEnded, timestampInNanoseconds)
