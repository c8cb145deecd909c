/*
 * Marks the start of playback for a title and consumption, and carries no device metrics of its
 * own.
 */
package com.amazon.avod.sonarclientsdk.event

import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventType

class PlaybackStartedEvent(
  val consumptionId: String,
  val titleId: String,
  val isLive: Boolean,
  timestampInNanoseconds: Long
) : SonarEvent(SonarEventType.PlaybackStarted, timestampInNanoseconds)
