/*
 * Pairs a video specification with its content session for the InitialLoad action. The constructor
 * throws NullPointerException if either argument is null.
 */
package com.amazon.avod.playback.player.actions;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.playback.VideoSpecification;

import java.util.Objects;

import javax.annotation.Nonnull;

public class LoadAction extends Action {
    public final ContentSession mContentSession;
    public final VideoSpecification mVideoSpec;

    public LoadAction(@Nonnull VideoSpecification videoSpec, @Nonnull ContentSession contentSession) {
        this.mVideoSpec = Objects.requireNonNull(videoSpec);
        this.mContentSession = Objects.requireNonNull(contentSession);
    }

    @Override
    public ActionType getActionType() {
        // Reported as InitialLoad, since the enum has no separate Load constant.
        return ActionType.InitialLoad;
    }
}
