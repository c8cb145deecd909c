/*
 * Base for scheduler tasks whose work lives in execute(): run() brackets it with started and
 * success notifications. A MediaException skips the success notice; it goes to the exception
 * callback, stops the profiler and posts a TaskFailedEvent on the event bus. abort() does nothing.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.session.workflow.events.TaskFailedEvent;
import com.amazon.avod.playback.session.workflow.scheduler.BaseTask;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

public abstract class SimpleTask extends BaseTask {
    public final ExceptionCallback mExceptionCallback;

    public SimpleTask(final EventBus eventBus, final ExceptionCallback exceptionCallback) {
        super(eventBus);

        Preconditions.checkNotNull(exceptionCallback, "exceptionCallback");
        mExceptionCallback = exceptionCallback;
    }

    @Override
    public final void run() {
        try {
            notifyTaskStarted();
            execute();
            notifyTaskSuccess();
        } catch (final MediaException e) {
            mExceptionCallback.call(e);
            stopProfiler("DAG task Failure");
            mEventBus.post(new TaskFailedEvent(this));
        }
    }

    @Override
    public void abort() {
        // Nothing to abort
    }
}
