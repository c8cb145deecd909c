/*
 * Trigger whose type is always ERROR and which carries a non-null error code in a public final
 * field for handlers to read.
 */
package com.amazon.avod.media.playback.state.trigger;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.error.MediaErrorCode;
import com.google.common.base.Preconditions;

/**
 * A {@link StandardPlayerTriggerType#ERROR} trigger carrying the error that caused it.
 */
public class ErrorTrigger implements Trigger<PlayerTriggerType> {
    public final MediaErrorCode mErrorCode;

    public ErrorTrigger(final MediaErrorCode errorCode) {
        // Null is rejected here, so code reading mErrorCode never needs a null check.
        mErrorCode = Preconditions.checkNotNull(errorCode, "errorCode");
    }

    @Override
    public PlayerTriggerType getType() {
        return StandardPlayerTriggerType.ERROR;
    }
}
