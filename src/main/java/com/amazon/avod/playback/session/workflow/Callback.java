/*
 * Forwards each task failure to the session that runs the plan, by calling its handleTaskException
 * on the caller's thread.
 */
package com.amazon.avod.playback.session.workflow;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.session.workflow.tasks.ExceptionCallback;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The {@link ExceptionCallback} of the tasks of an execution plan: a task's failure is handled by
 * the session that runs the plan (a restart, or a fatal error that ends the session).
 */
public class Callback implements ExceptionCallback {
    public final TaskSchedulerBasedPlaybackSession mPlaybackSession;

    /**
     * @param playbackSession the session running the plan; plans run only on
     *                        {@link TaskSchedulerBasedPlaybackSession}s.
     */
    public Callback(@Nonnull final PlaybackSession playbackSession) {
        // A null session fails here with NullPointerException, and a session of any other type
        // fails with ClassCastException, both at construction rather than at the first failure.
        mPlaybackSession = (TaskSchedulerBasedPlaybackSession) Preconditions.checkNotNull(playbackSession, "playbackSession");
    }

    @Override
    public void call(final MediaException exception) {
        // The exception is passed on unchanged.
        mPlaybackSession.handleTaskException(exception);
    }
}
