package com.amazon.avod.playback.event.playback;

/**
 * Fired when the Ad content playback starts.
 */
public class AdPlaybackStartedEvent {
}
