/*
 * Task event marking a start; it only hands the Task to BaseTaskEvent.
 */
package com.amazon.avod.playback.session.workflow.events;

import com.amazon.avod.playback.session.workflow.scheduler.Task;

public class TaskStartedEvent extends BaseTaskEvent {

    public TaskStartedEvent(final Task task) {
        super(task);
    }
}
