/*
 * Both checks take a position in nanoseconds and return a ReadyToWatchResult: one for starting
 * playback, one for resuming.
 */
package com.amazon.avod.content.readytowatch;

/**
 * Tells whether enough content is buffered to start or resume playback at a position.
 */
public interface ReadyToWatch {
    ReadyToWatchResult canStartWatchingFromTimeInNanos(long positionInNanos);

    ReadyToWatchResult canResumeFromTimeInNanos(long positionInNanos);
}
