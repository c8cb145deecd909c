/*
 * Describes a seek to a target time, together with the playback state being left and the cause of
 * the seek. Only the cause is null-checked, so the target time and the outgoing state are stored
 * exactly as passed, null included.
 */
package com.amazon.avod.playback.player.actions;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.player.states.PlaybackState;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class SeekAction extends Action {
    /**
     * Unlike the other fields this one is not final, so it can be reassigned after construction.
     */
    public PlaybackState mOutgoingState;
    public final SeekCause mSeekCause;
    public final TimeSpan mToTime;

    public enum SeekCause {
        MANUAL,
        LIVE_OUT_OF_WINDOW,
        LIVE_OUT_OF_WINDOW_BUFFER,
        STREAM_SEEK_OVER,
        AUDIO_TRACK_RECREATION,
        VIDEO_SURFACE_RECREATION,
        AD_SEEK_OVER,
        AD_CHAPTERING,
        AD_SKIP
    }

    public SeekAction(TimeSpan toTime, PlaybackState outgoingState, @Nonnull SeekCause seekCause) {
        this.mToTime = toTime;
        this.mOutgoingState = outgoingState;
        this.mSeekCause = Preconditions.checkNotNull(seekCause, "seekCause");
    }

    @Override
    public ActionType getActionType() {
        return ActionType.Seek;
    }
}
