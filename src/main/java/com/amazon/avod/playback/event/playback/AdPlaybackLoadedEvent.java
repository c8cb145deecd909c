package com.amazon.avod.playback.event.playback;

/**
 * Fired when the Ad is Loaded and ready to play.
 */
public class AdPlaybackLoadedEvent {
}
