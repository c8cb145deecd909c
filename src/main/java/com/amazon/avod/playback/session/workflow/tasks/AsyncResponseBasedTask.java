package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.session.workflow.events.TaskFailedEvent;
import com.amazon.avod.playback.session.workflow.scheduler.BaseTask;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;

/**
 * Base class for tasks which require to register with the event bus and wait for the callback before
 * signaling the task scheduler for completion.
 */
public abstract class AsyncResponseBasedTask extends BaseTask {

    public final ExceptionCallback mExceptionCallback;

    public AsyncResponseBasedTask(final EventBus eventBus,
                                  final ExceptionCallback exceptionCallback) {
        super(eventBus);

        this.mExceptionCallback = Preconditions.checkNotNull(exceptionCallback, "exceptionCallback");
    }

    @Override
    public final void abort() {
        DLog.logf("Aborting task: %s", getClass().getSimpleName());
        // Abort always ends in success: the subclass cleanup runs, then success is reported, so no
        // TaskFailedEvent is posted for an aborted task.
        executeAbort();
        notifyTaskSuccess();
    }

    /**
     * Templated method for abort specific logic. This allows derived types to only implement template logic.
     */
    public abstract void executeAbort();

    /**
     * Report error via the registered {@link ExceptionCallback} and also post
     * an event on the event bus. This event will notify dependent tasks in the DAG that this task
     * has failed and cancel their execution.
     * @param mediaException
     */
    public void notifyFailure(@Nonnull final MediaException mediaException) {
        Preconditions.checkNotNull(mediaException, "exception");
        // Order is callback first, then profiler stop, then the TaskFailedEvent that cancels
        // dependents.
        mExceptionCallback.call(mediaException);
        stopProfiler("DAG task Failure");
        mEventBus.post(new TaskFailedEvent(this));
    }

    @Override
    public final void run() {
        // Success is not reported here; subclasses report it later from a callback. Only
        // MediaException is turned into a failure, other exceptions leave run().
        try {
            notifyTaskStarted();
            execute();
        } catch (final MediaException e) {
            notifyFailure(e);
        }
    }
}
