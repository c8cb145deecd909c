package com.amazon.avod.media.playback.state.trigger;

import com.amazon.avod.fsm.Trigger;

/**
 * Standard {@link Trigger} enumeration for user's convenience.
 * This enumeration contains every {@link PlayerTriggerType} except {@link StandardPlayerTriggerType#SEEK}
 * and {@link StandardPlayerTriggerType#ERROR}; use {@link SeekTrigger} for seeking.
 */
public enum PlayerTriggers implements Trigger {
    /** Occurs when the buffered media doesn't continue playback without interruption. */
    BUFFER(StandardPlayerTriggerType.BUFFER),
    /** Occurs when the {@link Player#initialize()} method is invoked. */
    INITIALIZE(StandardPlayerTriggerType.INITIALIZE),
    /** Occurs when the {@link Player#pause()} method is invoked. */
    PAUSE(StandardPlayerTriggerType.PAUSE),
    /** Occurs when the {@link Player#play()} method is invoked. */
    PLAY(StandardPlayerTriggerType.PLAY),
    /** Occurs when the {@link Player} is asked to switch to the
     * {@link StandardPlayerStateType#PREPARING} state.
     */
    PREPARE(StandardPlayerTriggerType.PREPARE),
    /** Occurs when the {@link Player} finishes preparing contents just before it starts playing. */
    PREPARED(StandardPlayerTriggerType.PREPARED),
    /** Occurs when the {@link Player#shutdown()} method is invoked. */
    SHUTDOWN(StandardPlayerTriggerType.SHUTDOWN),
    /** Occurs when the {@link Player} finishes playing contents. */
    COMPLETED(StandardPlayerTriggerType.COMPLETED);
    
    /**
     * getType() reports this value, so trigger matching uses the standard type, not the constant
     * itself.
     */
    public final PlayerTriggerType mType;
    
    /**
     * Each constant wraps the StandardPlayerTriggerType of the same name.
     */
    private PlayerTriggers(final PlayerTriggerType type) {
        mType = type;
    }
    
    @Override
    public Object getType() {
        // Returns the standard type rather than this constant.
        return mType;
    }
}
