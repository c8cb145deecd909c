/*
 * Carries the starting audio format for an Initialize action, and the constructor throws
 * NullPointerException when that format is null.
 */
package com.amazon.avod.playback.player.actions;

import com.amazon.avod.media.AudioFormat;

import java.util.Objects;

import javax.annotation.Nonnull;

public class InitializeAction extends Action {
    /**
     * Set once at construction and never null afterwards.
     */
    public final AudioFormat mAudioFormat;

    public InitializeAction(@Nonnull AudioFormat initialAudioFormat) {
        this.mAudioFormat = Objects.requireNonNull(initialAudioFormat);
    }

    @Override
    public ActionType getActionType() {
        return ActionType.Initialize;
    }
}
