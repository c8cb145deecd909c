/*
 * Task event marking completion; it only hands the Task to BaseTaskEvent.
 */
package com.amazon.avod.playback.session.workflow.events;

import com.amazon.avod.playback.session.workflow.scheduler.Task;

public class TaskCompletedEvent extends BaseTaskEvent {

    public TaskCompletedEvent(final Task task) {
        super(task);
    }
}
