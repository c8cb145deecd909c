package com.amazon.avod.playback.session.workflow.scheduler;

import javax.annotation.Nonnull;

/**
 * Runs the {@link Task}s of a playback session, each after the tasks it depends on.
 */
public interface TaskScheduler {
    /**
     * Adds a task to run after the given dependencies.
     *
     * @return whether the task was added.
     */
    boolean addTask(@Nonnull Task task, @Nonnull Task... dependencies);

    /**
     * Starts running the added tasks.
     */
    void startProcessing();

    /**
     * Aborts the tasks in progress and then runs the given task.
     */
    void stopProcessingAndExecuteTask(@Nonnull Task abortTask);
}
