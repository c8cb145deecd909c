package com.amazon.avod.playback.session.workflow.events;

import com.amazon.avod.playback.session.workflow.scheduler.Task;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Base class for all task events.
 */
public abstract class BaseTaskEvent {

    /** {@link Task} linked with this event. This should not be null. */
    public final Task mTask;

    /**
     * @param task {@link Task} for which this event is being generated. This must not be null.
     */
    public BaseTaskEvent(@Nonnull final Task task) {
        // checkNotNull throws NullPointerException for a null task, so mTask is never null once an
        // event exists.
        mTask = Preconditions.checkNotNull(task, "task");
    }
}
