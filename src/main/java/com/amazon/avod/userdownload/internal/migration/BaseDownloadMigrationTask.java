/*
 * Gives storage migration tasks a shared list of event listeners and a log prefix built from the
 * task name, and fans out start, progress and end events: each notify method logs with the prefix,
 * then calls every listener in list order. notifyTaskEnded picks the listener callback from the
 * result state.
 */
package com.amazon.avod.userdownload.internal.migration;

import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Base Download Migration Task. Gives base functionalities which are not migration task specific
 *
 * Shared functionality :
 * Event listener management
 * Task lifecycle management functions
 * Base progress reporting information
 */
public abstract class BaseDownloadMigrationTask implements StorageMigrationTask {
    /**
     * Unsynchronized ArrayList; listeners must not be added or removed from inside a callback,
     * since the notify loops iterate it directly and a change mid-loop throws
     * ConcurrentModificationException.
     */
    public final List<StorageMigrationTaskEventListener> mEventListeners;
    public final String mLogPrefix;

    /**
     * Constructor
     * @param taskName
     * the name of the task
     */
    public BaseDownloadMigrationTask(@Nonnull final String taskName) {
        Preconditions.checkNotNull(taskName, "taskName");
        mEventListeners = new ArrayList<>();
        // For a task name of Copy the prefix is "DWNLD SSD Copy : ".
        mLogPrefix = String.format(Locale.US, "DWNLD SSD %s : ", taskName);
    }

    @Override
    public void deregisterEventListner(@Nonnull final StorageMigrationTaskEventListener eventListener) {
        Preconditions.checkNotNull(eventListener, "eventListener");
        // Removes only the first equal entry; a listener that is not in the list is ignored.
        mEventListeners.remove(eventListener);
    }

    public void notifyProgress(@Nonnull final String progressFeedback) {
        DLog.logf(mLogPrefix + progressFeedback);
        for (StorageMigrationTaskEventListener eventListener : mEventListeners) {
            eventListener.onProgress(progressFeedback);
        }
    }

    /**
     * Notifies observers that the task has ended and includes task results
     */
    public void notifyTaskEnded(@Nonnull final StorageMigrationTaskResult taskResult, @Nonnull final Optional<String> errorDetail) {
        // The error detail goes into the log only when present; of the callbacks, only onFail
        // receives it.
        if(errorDetail.isPresent()) {
            DLog.logf(mLogPrefix + "Ended. Result : %s, number of items to migrate: %d, errorDetail: %s",
                    taskResult.mStorageMigrationTaskResultState, taskResult.mTotalItemCountToMigrate,errorDetail.get());
        } else {
            DLog.logf(mLogPrefix + "Ended. Result : %s, number of items to migrate: %d",
                    taskResult.mStorageMigrationTaskResultState, taskResult.mTotalItemCountToMigrate);
        }
        final StorageMigrationTaskResultState taskResultState = taskResult.mStorageMigrationTaskResultState;
        for (StorageMigrationTaskEventListener eventListener : mEventListeners) {
            if (taskResultState == StorageMigrationTaskResultState.COMPLETED) {
                eventListener.onComplete(taskResult);
            } else if (taskResultState == StorageMigrationTaskResultState.INTERRUPTED) {
                eventListener.onInterrupt(taskResult);
            } else {
                eventListener.onFail(taskResult, errorDetail);
            }

        }
    }

    public void notifyTaskStarted() {
        DLog.logf(mLogPrefix + "started");
        for (StorageMigrationTaskEventListener eventListener : mEventListeners) {
            eventListener.onStart();
        }
    }
}
