/*
 * Task event marking failure; it only hands the Task to BaseTaskEvent.
 */
package com.amazon.avod.playback.session.workflow.events;

import com.amazon.avod.playback.session.workflow.scheduler.Task;

public class TaskFailedEvent extends BaseTaskEvent {

    public TaskFailedEvent(final Task task) {
        super(task);
    }
}
