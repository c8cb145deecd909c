package com.amazon.avod.playback.event.playback;

/**
 * Fired when the Ad content playback stops.
 */
public class AdPlaybackStoppedEvent {
}
