/*
 * Describes a Play action together with the playback state it is leaving, which must be non-null
 * at construction.
 */
package com.amazon.avod.playback.player.actions;

import com.amazon.avod.playback.player.states.PlaybackState;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class PlayAction extends Action {
    /**
     * Never null after construction, because checkNotNull throws first.
     */
    public final PlaybackState mOutgoingState;

    public PlayAction(@Nonnull PlaybackState outgoingState) {
        this.mOutgoingState = Preconditions.checkNotNull(outgoingState, "outgoingState");
    }

    @Override
    public ActionType getActionType() {
        return ActionType.Play;
    }
}
