/*
 * Declares a single callback that an implementer receives when playback starts, carrying the start
 * event object.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.playback.event.playback.PlaybackStartEvent;

/**
 * Receives the start of playback, to report the player's heuristic settings to Aloysius.
 */
public interface AloysiusPlayerHeuristicReporterInterface {
    void handlePlaybackStartEvent(PlaybackStartEvent playbackStartEvent);
}
