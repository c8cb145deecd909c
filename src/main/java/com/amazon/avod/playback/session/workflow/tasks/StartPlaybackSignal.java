/*
 * Succeeds once playback has launched: at once if playback already started or a signal was
 * recorded, otherwise by subscribing for PlaybackLaunchedEvent. mSignalMutex guards the arrival
 * flag across execute, abort and the event handler. The flag makes whichever of abort or the event
 * comes first the only one to act.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.event.PlaybackLaunchedEvent;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

/**
 * {@link Task} which will succeed upon encountering a {@link PlaybackLaunchedEvent}.
 */
public class StartPlaybackSignal extends AsyncResponseBasedTask {

    public final PlaybackSessionResources mPlaybackSessionResources;
    public final PlaybackSessionContext mPlaybackSessionContext;
    /**
     * Set once, by abort or by the event; afterwards both return early.
     */
    public boolean mStartPlaybackSignalArrived = false;
    public final Object mSignalMutex = new Object();

    public StartPlaybackSignal(final PlaybackSession playbackSession,
                               final EventBus eventBus,
                               final ExceptionCallback exceptionCallback) {
        super(eventBus, exceptionCallback);
        mPlaybackSessionResources = playbackSession.getResources();
        mPlaybackSessionContext = playbackSession.getContext();
    }

    @Override
    public void execute() throws MediaException {
        synchronized (mSignalMutex) {
            // If the flag is already set or the context says playback started, success is reported
            // without subscribing.
            if (!mStartPlaybackSignalArrived
                    && !mPlaybackSessionContext.isPlaybackStarted()) {
                mPlaybackSessionResources.getPlaybackEventTransport().registerEventBusHandler(this);
            } else {
                notifyTaskSuccess();
            }
        }
    }

    @Override
    public void executeAbort() {
        synchronized (mSignalMutex) {
            if (mStartPlaybackSignalArrived) {
                return;
            }
            // Setting the flag on abort makes a later launch event return early instead of
            // reporting success.
            mStartPlaybackSignalArrived = true;
            mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
        }
    }

    @Subscribe
    public void playbackLaunchedEvent(PlaybackLaunchedEvent _event) {
        synchronized (mSignalMutex) {
            if (mStartPlaybackSignalArrived) {
                return;
            }
            mStartPlaybackSignalArrived = true;
            mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
            // Success is reported while still holding the mutex, after unregistering, so a
            // concurrent abort sees the flag set.
            notifyTaskSuccess();
        }
    }

}
