package com.amazon.avod.userdownload.internal.migration;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * Indicates success / failure state of a migration task result that needs to be reported.
 */
public enum StorageMigrationTaskResultState implements MetricParameter {
    /** Task has completed. This state only ensures that the attempted task was completed & is not an indicator of the
     * overall migration health. */
    COMPLETED("MigrationTaskCompleted"),

    /** Interrupted state represents a task that was attempted but did not complete. */
    INTERRUPTED("MigrationTaskInterrupted"),

    /** Task failed state represents a task that was attempted and ended up as a failure. */
    FAILED("MigrationTaskFailed"),

    /** Scheduled state represents a task that was not attempted but indicates that migration was successfully
     * scheduled. */
    SCHEDULED("MigrationTaskScheduled");

    /**
     * The metric value, which differs from the constant name, e.g. "MigrationTaskFailed" for
     * FAILED.
     */
    @Nonnull
    public final String mReportableName;

    private StorageMigrationTaskResultState(@Nonnull final String reportableName) {
        mReportableName = reportableName;
    }

    @Override
    public String toReportableString() {
        // Reports mReportableName rather than name(), so renaming a constant does not change the
        // reported value, but editing the string does.
        return mReportableName;
    }
}
