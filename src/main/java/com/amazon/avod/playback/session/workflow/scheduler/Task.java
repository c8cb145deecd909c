package com.amazon.avod.playback.session.workflow.scheduler;

/**
 * A unit of work of a playback session's workflow. A {@link TaskScheduler} runs it once the tasks
 * it depends on have completed; the task posts its start, completion or failure on the event bus.
 *
 * @param <T> what the task prepares; the scheduler does not look at it.
 */
public interface Task<T> extends Runnable {
    /**
     * Stops the work of this task, as far as it can be stopped.
     */
    void abort();
}
