/*
 * Represents a Shutdown action, with one flag saying whether reusable components should be
 * retained.
 */
package com.amazon.avod.playback.player.actions;

public class ShutdownAction extends Action {
    public final boolean mShouldRetainReusableComponents;

    public ShutdownAction(boolean shouldRetainReusableComponents) {
        this.mShouldRetainReusableComponents = shouldRetainReusableComponents;
    }

    @Override
    public ActionType getActionType() {
        return ActionType.Shutdown;
    }
}
