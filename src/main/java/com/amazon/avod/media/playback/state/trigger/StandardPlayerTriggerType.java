package com.amazon.avod.media.playback.state.trigger;

/**
 * Standard {@link PlayerTriggerType} enumeration that also implements
 * {@link PlayerTriggerType} for user's convenience.
 */
public enum StandardPlayerTriggerType implements PlayerTriggerType {
    /** Occurs when encountering an error. */
    ERROR,
    /** Occurs when the buffered media doesn't continue playback without interruption. */
    BUFFER,
    /** Occurs when the {@link Player#pause()} method is invoked. */
    PAUSE,
    /** Occurs when the {@link Player#play()} method is invoked. */
    PLAY,
    /** Occurs when the {@link Player#prepare()} method is invoked. */
    PREPARE,
    /** Occurs when the {@link Player} finishes preparing contents just before it starts playing. */
    PREPARED,
    /** Occurs when the {@link Player#initialize()} method is invoked. */
    INITIALIZE,
    /** Occurs when the {@link Player#seek(TimeSpan, boolean)} method is invoked. */
    SEEK,
    /** Occurs when the {@link Player} finishes playing contents. */
    COMPLETED,
    /** Occurs when the {@link Player#shutdown()} method is invoked. */
    SHUTDOWN;
}
