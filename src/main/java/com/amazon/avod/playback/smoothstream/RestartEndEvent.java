/*
 * Immutable event whose one flag tells listeners whether the restart succeeded; it carries no
 * cause.
 */
package com.amazon.avod.playback.smoothstream;

/**
 * Posted when a playback restart (begun with a {@link RestartBeginEvent}) has ended.
 */
public class RestartEndEvent {
    /**
     * Whether the restart completed; false when it failed.
     */
    public final boolean mIsRestartCompleted;

    public RestartEndEvent(final boolean isRestartCompleted) {
        mIsRestartCompleted = isRestartCompleted;
    }
}
