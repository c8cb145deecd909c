package com.amazon.avod.userdownload.internal.migration;

import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.experimental.Accessors;

/** DTO object to hold the entire set of results from a task. */
@Accessors(prefix = "m")
public class StorageMigrationTaskResult {

    /**
     * Type of the migration task that is set at construction of the object and cannot be changed.
     */
    public enum MigrationType {
        /** A task that represents a file migration. */
        FILE_MIGRATION,
        /** A task that represents a db migration. */
        DB_MIGRATION,
        /** A task that represents a file roll back. */
        FILE_ROLL_BACK,
        /** A task that represents a db roll back. */
        DB_ROLL_BACK
    }

    /**
     * Sets the unsuccessful reason that resulted due to a migration failure.
     */
    public void setUnsuccessfulReason(@Nonnull UnsuccessfulReason unsuccessfulReason) {
        // `throw null` throws a NullPointerException, so a null reason fails here instead of being
        // stored.
        if (unsuccessfulReason == null) throw null;
        mUnsuccessfulReason = unsuccessfulReason;
    }

    /**
     * State of the task.
     */
    @Nonnull
    public StorageMigrationTaskResultState mStorageMigrationTaskResultState;

    /**
     * Reason for the task failure.
     */
    @Nonnull
    public UnsuccessfulReason mUnsuccessfulReason;

    /**
     * The total count of items to be migrated as part of the task.
     */
    @Getter
    public int mTotalItemCountToMigrate;

    /**
     * The count of actually migrated items.
     */
    @Getter
    public int mItemCountMigrated;

    /**
     * The size of files being migrated from old file system.
     */
    public long mMigratedFileSizeMB;

    /**
     * Fixed at construction; the isFileMigration and isFileRollback checks depend on it never
     * changing.
     */
    public final MigrationType mMigrationType;

    /**
     * Constructor that sets default values and requires a migration type.
     */
    public StorageMigrationTaskResult(@Nonnull final MigrationType migrationType) {
        // Defaults to FAILED with reason NONE, so a result whose state is never set is reported as
        // a failure.
        mStorageMigrationTaskResultState = StorageMigrationTaskResultState.FAILED;
        mUnsuccessfulReason = UnsuccessfulReason.NONE;
        mTotalItemCountToMigrate = 0;
        mItemCountMigrated = 0;
        mMigrationType = Preconditions.checkNotNull(migrationType, "migrationType");
    }

    /** Convenience helper to check if file migration is being reported. */
    public boolean isFileMigration() {
        return mMigrationType == MigrationType.FILE_MIGRATION;
    }

    /** Convenience helper to check if file roll back is being reported. */
    public boolean isFileRollback() {
        return mMigrationType == MigrationType.FILE_ROLL_BACK;
    }

    public StorageMigrationTaskResult setItemCountMigrated(final int itemCountMigrated) {
        // Negative counts are rejected. Nothing checks this against the total count, so migrated
        // may exceed total.
        Preconditions2.checkAtLeast(itemCountMigrated, 0, "itemCountMigrated");
        mItemCountMigrated = itemCountMigrated;
        return this;
    }

    /**
     * Sets the result state of the task.
     */
    public StorageMigrationTaskResult setResultState(@Nonnull final StorageMigrationTaskResultState resultState) {
        // In case if the task state is COMPLETED or SCHEDULED, the unsuccessful reason should reflect that.
        if ((resultState == StorageMigrationTaskResultState.COMPLETED) || (resultState == StorageMigrationTaskResultState.SCHEDULED))
        {
            // Only COMPLETED and SCHEDULED clear the reason. INTERRUPTED and FAILED keep any
            // reason set earlier, so set the reason before or after as needed. A null state
            // matches neither branch and leaves the reason untouched before failing below.
            mUnsuccessfulReason = UnsuccessfulReason.NONE;
        }
        mStorageMigrationTaskResultState = Preconditions.checkNotNull(resultState, "resultState");
        return this;
    }

    public StorageMigrationTaskResult setTotalItemCountToMigrate(final int totalItemCountToMigrate) {
        // Zero is allowed, e.g. when there is nothing to migrate.
        Preconditions2.checkAtLeast(totalItemCountToMigrate, 0, "totalItemCountToMigrate");
        mTotalItemCountToMigrate = totalItemCountToMigrate;
        return this;
    }
}
