package com.amazon.avod.playback.event.playback;

/**
 * Fired when the Ad content Playback has completed.
 */
public class AdPlaybackCompletedEvent {
}
