/*
 * Calls the player's onPrepared callback from the main player path, unless the session's
 * ad-enabled playback manager reports that the ad player is already prepared. Either way the task
 * completes synchronously.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;

/**
 * Call onPrepared() from the main player path unless the ad player has already been prepared,
 * in which case onPrepared() was already called from the ad path.
 */
public class MainPlayerTriggeredOnPrepared extends SimpleTask {

    public final PlaybackSessionResources mPlaybackSessionResources;
    public final PlaybackSessionContext mPlaybackSessionContext;

    public MainPlayerTriggeredOnPrepared(@Nonnull final EventBus eventBus,
                                         @Nonnull final ExceptionCallback exceptionCallback,
                                         @Nonnull final PlaybackSessionResources playbackSessionResources,
                                         @Nonnull final PlaybackSessionContext playbackSessionContext) {
        super(eventBus, exceptionCallback);

        this.mPlaybackSessionResources = Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        this.mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
    }

    @Override
    public void execute() throws MediaException {
        // The ad-enabled playback manager is dereferenced without a check, so this task needs a
        // session that has one; a null manager throws NullPointerException here.
        if (!mPlaybackSessionContext.getAdEnabledPlaybackManager().isAdPlayerPrepared()) {
            DLog.logf("MainPlayerTriggeredOnPrepared calling onPrepared");

            // Uses the same lifecycle handler and data source as the ad-path task, so listeners
            // see the callback once, from whichever path applies.
            mPlaybackSessionResources.getVideoPlayerLifecyleEventHandler().onPrepared(mPlaybackSessionContext.getDataSource());
        } else {
            DLog.logf("MainPlayerTriggeredOnPrepared onPrepared already called from the ad path");
        }
    }
}
