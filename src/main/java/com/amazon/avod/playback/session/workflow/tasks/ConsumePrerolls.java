package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.media.ads.internal.AdEnabledPlaybackManager;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.event.PrerollCompleteEvent;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;

/**
 * Play any configured ad that qualifies as a pre-roll (position of 0).
 */
public class ConsumePrerolls extends AsyncResponseBasedTask {
    @Nonnull
    public final PlaybackSessionResources mPlaybackSessionResources;
    @Nonnull
    public final PlaybackSessionContext mPlaybackSessionContext;

    /**
     * Guards mPrerollComplete and handler registration so execute, abort and the completion event
     * never interleave.
     */
    public final Object mSignalMutex;

    /**
     * Set once, by abort or by the completion event; after that every entry point returns at once.
     */
    public boolean mPrerollComplete;

    public ConsumePrerolls(@Nonnull final EventBus eventBus,
                           @Nonnull final ExceptionCallback exceptionCallback,
                           @Nonnull final PlaybackSessionResources playbackSessionResources,
                           @Nonnull final PlaybackSessionContext playbackSessionContext) {
        super(eventBus, exceptionCallback);

        this.mSignalMutex = new Object();

        this.mPrerollComplete = false;

        this.mPlaybackSessionResources = Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        this.mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
    }

    /**
     * Executes the task; waiting on the ad preroll if any to finish and signal completion event.
     */
    @Override
    public void execute() throws MediaException {
        synchronized (mSignalMutex) {
            if (mPrerollComplete) {
                // The preroll has already completed or the task was aborted; nothing to do.
                return;
            }
            // Registered before launch so a completion posted during or after launchPlayback
            // reaches prerollCompleteEvent.
            mPlaybackSessionResources.getPlaybackEventTransport().registerEventBusHandler(this);
            // It is expected to be not null in the ad flow.
            AdEnabledPlaybackManager adEnabledPlaybackManager = mPlaybackSessionContext.getAdEnabledPlaybackManager();
            Preconditions.checkNotNull(adEnabledPlaybackManager, "adEnabledPlaybackManager");
            // Success is not reported here; the task stays running until the completion event or
            // an abort.
            adEnabledPlaybackManager.launchPlayback();
        }
    }

    @Override
    public void executeAbort() {
        synchronized (mSignalMutex) {
            if (mPrerollComplete) {
                // The preroll has already completed or the task was aborted; nothing to do.
                return;
            }
            // Success for the abort path is reported by AsyncResponseBasedTask.abort after this
            // returns.
            mPrerollComplete = true;
            mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
        }
    }

    @Subscribe
    public void prerollCompleteEvent(final PrerollCompleteEvent event) {
        synchronized (mSignalMutex) {
            if (mPrerollComplete) {
                // The preroll has already completed or the task was aborted; nothing to do.
                return;
            }
            mPrerollComplete = true;
            mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
            // The only place that reports success outside abort; the flag ensures it happens at
            // most once.
            notifyTaskSuccess();
        }
    }
}
