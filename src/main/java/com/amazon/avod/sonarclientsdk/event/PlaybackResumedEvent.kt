package com.amazon.avod.sonarclientsdk.event

import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventType

/**
 * Posted when playback resumes; it carries only its time.
 */
class PlaybackResumedEvent(timestampInNanoseconds: Long) : SonarEvent(SonarEventType.PlaybackResumed, timestampInNanoseconds)
