package com.amazon.avod.playback.event.playback;

/**
 * Fired when the Ad Playback has been paused.
 */
public class AdPlaybackPausedEvent {
}
