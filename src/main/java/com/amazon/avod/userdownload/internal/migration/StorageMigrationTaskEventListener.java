package com.amazon.avod.userdownload.internal.migration;

import com.google.common.base.Optional;

/**
 * Completion, failure and interruption all report a StorageMigrationTaskResult, so a handler can
 * read the outcome the same way in each.
 */
public interface StorageMigrationTaskEventListener {
    /**
     * the callback while migration progress occurs
     * @param msg
     */
    void onProgress(String msg);

    /**
     * the callback while migration success
     * @param result
     */
    void onComplete(StorageMigrationTaskResult result);

    /**
     * the callback while migration task failed
     * @param result failed result
     * @param rootCause not exist when failed with unknown reason
     */
    void onFail(StorageMigrationTaskResult result, Optional<String> rootCause);

    /**
     * the callback while user interrupt migration
     * @param result
     */
    void onInterrupt(StorageMigrationTaskResult result);

    /**
     * the callback while migration task start progress
     */
    void onStart();
}
