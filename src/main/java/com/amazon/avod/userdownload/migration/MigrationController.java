/*
 * Moves one account through the shared-storage migration and purges the old shared files. The
 * account stage is read from and written to mConfig, and it only changes along the forward or
 * rollback transition tables at the end of this file. Each attempt, allowed or not, is reported as
 * a counter metric and an insights event. As a storage migration task listener, it pauses
 * downloads when the task starts. When a file migration or rollback task ends, it stops listening,
 * resumes downloads, and on completion moves the stage on. The pause token and the purge counters
 * are the mutable state shared between these steps.
 */
package com.amazon.avod.userdownload.migration;

import android.content.Context;

import com.amazon.android.os.SharedAssetStorage;
import com.amazon.avod.acos.PlatformStorageFactory;
import com.amazon.avod.connectivity.ConnectionEventListener;
import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.identity.User;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.ValidatedCounterMetricBuilder;
import com.amazon.avod.metrics.pmet.util.Result;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.amazon.avod.userdownload.Downloads;
import com.amazon.avod.userdownload.DownloadsInsightsEventReporter;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.internal.DownloadSharedComponents;
import com.amazon.avod.userdownload.internal.migration.MigrationStorageHelper;
import com.amazon.avod.userdownload.internal.migration.StorageMigrationTask;
import com.amazon.avod.userdownload.internal.migration.StorageMigrationTaskEventListener;
import com.amazon.avod.userdownload.internal.migration.StorageMigrationTaskResult;
import com.amazon.avod.userdownload.internal.migration.StorageMigrationTaskResultState;
import com.amazon.avod.userdownload.internal.migration.UnsuccessfulReason;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * <p>{@link MigrationController} contains the logic related to the shared storage migration</p>
 * The account migration stage is kept in {@link SharedStorageDeprecationConfig}.
 */
public class MigrationController extends ConnectionEventListener implements StorageMigrationTaskEventListener {
    /**
     * Its isAdult() flag chooses the owning-application value parameter attached to every metric
     * reported here.
     */
    @Nonnull
    public final User mUser;

    /**
     * Used to find the secured shared storage directory for purging and to create the non-shared
     * target storage.
     */
    @Nonnull
    public final Context mContext;

    /**
     * Holds the account stage: transitions, purges and task callbacks read it and write it.
     */
    @Nonnull
    public final SharedStorageDeprecationConfig mConfig;

    @Nonnull
    public final DBOpenHelperSupplier mSharedDBOpenHelperSupplier;

    @Nonnull
    public final DownloadSharedComponents mSharedComponents;

    /**
     * Used only by onInterrupt and onFail, to count task results that did not succeed.
     */
    @Nonnull
    public final MigrationEventReporter mMigrationEventReporter;

    /**
     * The task this controller listens to. deregisterEventListener reads it, so it must hold an
     * Optional before a terminal task callback arrives; it is set to absent after deregistration
     * so a second call does nothing.
     */
    public Optional<StorageMigrationTask> mAsyncStorageMigrationTask;
    /**
     * Count of entries deleted in the current purge: zeroed at the start of purgeSharedStorage and
     * raised by purgeFilesAndDirs.
     */
    public int mNumOfPurgedFiles = 0;

    /**
     * Count of entries whose deletion failed in the current purge; any non-zero value stops the
     * stage moving to PURGE_COMPLETED.
     */
    @VisibleForTesting
    public int mNumOfFailToPurgeFiles = 0;

    /**
     * Pause held on the download manager for the migration; null means this controller currently
     * holds no pause.
     */
    @Nullable
    public PauseToken mPausedDownloadToken = null;

    /**
     * Guards mPausedDownloadToken so concurrent pause and resume calls cannot lose a token or
     * resume the same token twice.
     */
    public final Object mPausedDownloadMutex = new Object();

    public MigrationController(@Nonnull final Context context,
                               @Nonnull final User user,
                               @Nonnull final SharedStorageDeprecationConfig config,
                               @Nonnull final DBOpenHelperSupplier sharedDBOpenHelperSupplier,
                               @Nonnull final DownloadSharedComponents sharedComponents,
                               @Nonnull final MigrationEventReporter migrationEventReporter) {
        // Each argument is checked for null, so a missing dependency fails here with the parameter
        // name rather than later in a callback.
        mUser = checkNotNull(user, "user");
        mContext = checkNotNull(context, "context");
        mConfig = checkNotNull(config, "config");
        mSharedDBOpenHelperSupplier = checkNotNull(sharedDBOpenHelperSupplier, "sharedDBOpenHelperSupplier");
        mSharedComponents = checkNotNull(sharedComponents, "sharedComponents");
        mMigrationEventReporter = checkNotNull(migrationEventReporter, "migrationEventReporter");
    }

    /**
     * Try to transition the account stage, return if the transition is successful
     *
     * @param currentStage current stage of the account
     * @param nextStage next stage of the account
     * @return whether the transition is allowed
     */
    public boolean attemptStageTransition(@Nonnull final AccountStage currentStage, @Nonnull final AccountStage nextStage) {
        // Uses the forward table, for example NOT_STARTED may go to DB_MIGRATION_STARTED but not
        // straight to FILE_MIGRATION_STARTED.
        return attemptStageTransitionInternal(currentStage, nextStage, false);
    }

    /**
     * Attempt a stage transition for the rollback flow.
     * @param currentStage current stage of the account
     * @param nextStage next stage we are trying to reach
     * @return true if the change has been applied successfully, false otherwise
     */
    public boolean attemptRollbackStageTransition(@Nonnull final AccountStage currentStage, @Nonnull final AccountStage nextStage) {
        // Uses the rollback table, which walks from ACCOUNT_COMPLETED back through the DB and file
        // stages to NOT_STARTED.
        return attemptStageTransitionInternal(currentStage, nextStage, true);
    }

    /**
     * Writes nextStage to the config only when the move is allowed, but reports the metric and
     * insights event in both cases. The check trusts the currentStage the caller passes; it does
     * not re-read the config.
     */
    public final boolean attemptStageTransitionInternal(@Nonnull final AccountStage currentStage,
                                                           @Nonnull final AccountStage nextStage,
                                                           boolean isRollback) {
        final ImmutableMap<AccountStage, AccountStage> allowedTransitions = isRollback ?
                ALLOWED_ACCOUNT_ROLLBACK_STAGE_TRANSITION : ALLOWED_ACCOUNT_STAGE_TRANSITION;
        final boolean success;
        // Staying on the same stage is always accepted and rewrites it. Stages with no entry in
        // the table, such as PURGE_COMPLETED or UNKNOWN, make get() return null, so only the
        // same-stage case can pass for them.
        if (currentStage == nextStage || allowedTransitions.get(currentStage) == nextStage) {
            mConfig.setAccountStage(nextStage);
            success = true;
            DLog.logf("DWNLD SSD account stage transition: %s -> %s", currentStage.toReportableString(), nextStage.toReportableString());
        } else {
            success = false;
            DLog.logf("DWNLD SSD not allowed account stage transition: %s -> %s", currentStage.toReportableString(), nextStage.toReportableString());
        }

        final MigrationMetrics metric = isRollback ? MigrationMetrics.MIGRATION_STAGE_TRANSITION_ROLLBACK : MigrationMetrics.MIGRATION_STAGE_TRANSITION;
        // Metric name is the result, the current stage and the next stage joined by colons;
        // rollback attempts go to a separate metric.
        new ValidatedCounterMetricBuilder(metric, true)
                .addNameParameter(success ? Result.Success : Result.Failure)
                .addNameParameter(Separator.COLON)
                .addNameParameter(currentStage)
                .addNameParameter(Separator.COLON)
                .addNameParameter(nextStage)
                .addValueParameters(MigrationEventReporter.getGenericValueParameters(mUser.isAdult()))
                .report();

        // A rejected move carries NOT_ALLOWED_STAGE_TRANSITION as its reason; an accepted one
        // carries NONE.
        DownloadsInsightsEventReporter.SingletonHolder.INSTANCE.reportStageTransition(
            currentStage,
            nextStage,
            success ? Result.Success : Result.Failure,
            success ? UnsuccessfulReason.NONE : UnsuccessfulReason.NOT_ALLOWED_STAGE_TRANSITION,
            isRollback
        );
        return success;
    }

    /**
     * Runs the migration sequence in one go when private storage is forced: the account moves
     * through each remaining stage up to ACCOUNT_COMPLETED, then storage is redirected to the
     * non-shared target. Stops at the first transition that is not allowed.
     */
    public void startMigrationProcess() {
        // Starts from the stored stage, so a partly migrated account only runs the remaining
        // steps. For example, DB_MIGRATION_COMPLETED leads to three transitions:
        // FILE_MIGRATION_STARTED, FILE_MIGRATION_COMPLETED, then ACCOUNT_COMPLETED.
        AccountStage stage = mConfig.getAccountStage();
        while (stage != AccountStage.ACCOUNT_COMPLETED) {
            final AccountStage next = ALLOWED_ACCOUNT_STAGE_TRANSITION.get(stage);
            // A stage with no forward entry (PURGE_COMPLETED or UNKNOWN) ends the method here,
            // before the storage target is changed.
            if (next == null || !attemptStageTransition(stage, next)) {
                return;
            }
            stage = next;
        }
        // Reached only once the stage is ACCOUNT_COMPLETED, including when it already was at entry
        // and the loop did not run.
        setMigrationInProgressForStorage();
    }

    /**
     * Purge the Shared Storages
     */
    public final void purgeSharedStorage() {
        // The counters are fields that purgeFilesAndDirs adds to, so they are zeroed here to count
        // only this purge.
        mNumOfPurgedFiles = 0;
        mNumOfFailToPurgeFiles = 0;
        // A null directory means shared storage could not be reached: a failure is reported and
        // the stage is left unchanged.
        final File securedStorageDirectory = SharedAssetStorage.getSecuredStorageDirectory(mContext);
        if (securedStorageDirectory != null) {
            purgeFilesAndDirs(securedStorageDirectory);
            DLog.logf("DWNLD SSD number of deleted files: %d", mNumOfPurgedFiles);
        } else {
            DLog.logf("DWNLD SSD Shared Storage access failure.");
            new ValidatedCounterMetricBuilder(MigrationMetrics.PURGE_SHARED_STORAGE_FAILURE, true)
                    .addNameParameter(UnsuccessfulReason.SHARED_STORAGE_ACCESS_FAILURE)
                    .addValueParameters(MigrationEventReporter.getGenericValueParameters(mUser.isAdult()))
                    .report();

            DownloadsInsightsEventReporter.SingletonHolder.INSTANCE.reportForceDeprecationTriggered(
                Result.Failure,
                UnsuccessfulReason.SHARED_STORAGE_ACCESS_FAILURE
            );
            return;
        }

        // The counts never go below zero, so this holds whenever no deletion failed, including an
        // empty storage directory (0 deleted, 0 failed).
        if (mNumOfPurgedFiles >= 0 && mNumOfFailToPurgeFiles == 0) {
            mConfig.setAccountStage(AccountStage.PURGE_COMPLETED);
            new ValidatedCounterMetricBuilder(MigrationMetrics.PURGE_SHARED_STORAGE_SUCCESS, true)
                    .addValueParameters(MigrationEventReporter.getGenericValueParameters(mUser.isAdult()))
                    .report();

            DownloadsInsightsEventReporter.SingletonHolder.INSTANCE.reportForceDeprecationTriggered(
                Result.Success,
                UnsuccessfulReason.NONE
            );
        }

        // Some deletions worked and some did not, for example 5 deleted and 2 failed; the stage is
        // not advanced.
        if (mNumOfPurgedFiles > 0 && mNumOfFailToPurgeFiles > 0) {
            new ValidatedCounterMetricBuilder(MigrationMetrics.PURGE_SHARED_STORAGE_FAILURE, true)
                    .addNameParameter(UnsuccessfulReason.PARTIAL_FILE_DELETION_FAILURE)
                    .addValueParameters(MigrationEventReporter.getGenericValueParameters(mUser.isAdult()))
                    .report();

            DownloadsInsightsEventReporter.SingletonHolder.INSTANCE.reportForceDeprecationTriggered(
                Result.Failure,
                UnsuccessfulReason.PARTIAL_FILE_DELETION_FAILURE
            );
        }

        // Every deletion failed, for example 0 deleted and 3 failed; the stage is not advanced.
        if (mNumOfPurgedFiles == 0 && mNumOfFailToPurgeFiles > 0) {
            new ValidatedCounterMetricBuilder(MigrationMetrics.PURGE_SHARED_STORAGE_FAILURE, true)
                    .addNameParameter(UnsuccessfulReason.FILE_DELETION_FAILURE)
                    .addValueParameters(MigrationEventReporter.getGenericValueParameters(mUser.isAdult()))
                    .report();

            DownloadsInsightsEventReporter.SingletonHolder.INSTANCE.reportForceDeprecationTriggered(
                Result.Failure,
                UnsuccessfulReason.FILE_DELETION_FAILURE
            );
        }
    }

    //<<< Start: MigrationController Helper methods
    /**
     * de-register {@link MigrationController} as a listener on {@link StorageMigrationTask} events
     */
    public final void deregisterEventListener() {
        // Absent means there is nothing to deregister, so a repeated terminal callback does
        // nothing here.
        if (mAsyncStorageMigrationTask.isPresent()) {
            mAsyncStorageMigrationTask.get().deregisterEventListner(this);
            mAsyncStorageMigrationTask = Optional.absent();
        }
    }

    public final void pauseDownloadsForMigration() {
        // Pauses the process-wide download manager, not just this account's downloads.
        final UserDownloadManager downloadManager = Downloads.Holder.sInstance.mDownloadManager;
        synchronized (mPausedDownloadMutex) {
            // There are three cases: no token yet, a token taken for another cause, or a token
            // already held for this migration.
            if (mPausedDownloadToken == null) {
                mPausedDownloadToken = downloadManager.pause(PauseCause.SYNCHRONOUS_DOWNLOAD_MIGRATION);
                DLog.logf("DWNLD SSD Download pause token was not present, acquired one and paused downloads (%s)", mPausedDownloadToken);
            } else if (mPausedDownloadToken.mCause != PauseCause.SYNCHRONOUS_DOWNLOAD_MIGRATION) {
                final PauseToken seamlessSyncPauseToken = downloadManager.pause(PauseCause.SYNCHRONOUS_DOWNLOAD_MIGRATION);
                downloadManager.resume(mPausedDownloadToken);
                DLog.logf("DWNLD SSD Download pause token (%s) was present, but the reason has changed, paused with new token (%s)",
                        mPausedDownloadToken, seamlessSyncPauseToken);
                mPausedDownloadToken = seamlessSyncPauseToken;
            } else {
                // Repeated onStart calls keep a single token, so one resume is enough to release
                // it.
                DLog.logf("Download pause token was already present, downloads will remain paused with existing token (%s)", mPausedDownloadToken);
            }
        }
    }

    public final void resumeDownloadsIfPaused() {
        final UserDownloadManager downloadManager = Downloads.Holder.sInstance.mDownloadManager;
        synchronized (mPausedDownloadMutex) {
            // With no token, nothing was paused here, so the current download task is refreshed
            // instead; the manager's initialization is checked first.
            if (mPausedDownloadToken == null) {
                downloadManager.mInitializationLatch.checkInitialized();
                downloadManager.mDelegate.refreshCurrentTask();
                DLog.logf("DWNLD SSD Download pause token is not present, refreshing current task");
            } else {
                DLog.logf("DWNLD SSD Download pause token is present: resuming downloads with token (%s)", mPausedDownloadToken);
                // The token is cleared after resuming, so a second call takes the refresh path
                // rather than resuming again.
                downloadManager.resume(mPausedDownloadToken);
                mPausedDownloadToken = null;
            }
        }
    }

    /**
     * Mark the storage migration as complete pending force deprecation and set the
     * non-shared storage as the migration target
     */
    public final void setMigrationInProgressForStorage() {
        // The migration state is set first, then the target is switched to the non-shared storage
        // created from this context.
        MigrationStorageHelper helper = MigrationStorageHelper.getMigrationStorageHelperInstance();
        helper.setMigrationState(MigrationStorageHelper.StorageMigrationState.COMPLETE_PENDING_FORCE_DEPRECATION);
        helper.setTargetStorage(PlatformStorageFactory.createNonSharedStorage(mContext));
    }

    /**
     * delete the directories and files presented in the given directory, counting
     * the deleted and failed entries
     *
     * @param dirFile the directory whose contents are deleted
     */
    public final void purgeFilesAndDirs(File dirFile) {
        // listFiles returns null if the path is not a directory or cannot be read; nothing is then
        // counted.
        final File[] filesOrDirs = dirFile.listFiles();

        if (filesOrDirs == null) {
            return;
        }

        // Directories count as entries too, so a folder holding two files adds three to the
        // deleted count when all succeed.
        for (File fileOfDir : filesOrDirs) {
            if (fileOfDir == null) {
                continue;
            }
            // The contents go first, because File.delete fails on a directory that is not empty.
            // If a child fails, the parent fails too, and both are counted.
            if (fileOfDir.isDirectory()) {
                purgeFilesAndDirs(fileOfDir);
            }

            if (fileOfDir.delete()) {
                mNumOfPurgedFiles++;
            } else {
                mNumOfFailToPurgeFiles++;
            }
        }
    }

    // <<< End: MigrationController Helper methods

    //<<< Start: Events supported by the StorageMigrationTaskEventListener

    @Override
    public void onStart() {
        // Pause downloads while the storage migration task runs.
        pauseDownloadsForMigration();
    }

    /**
     * Only file migration and file rollback results are handled; any other result leaves the
     * listener registered and downloads paused. Downloads are resumed before the stage changes.
     */
    @Override
    public void onComplete(@Nonnull final StorageMigrationTaskResult result) {
        if (result.isFileMigration() || result.isFileRollback()) {
            deregisterEventListener();
            resumeDownloadsIfPaused();
            final StorageMigrationTaskResultState status = result.mStorageMigrationTaskResultState;

            if (status == StorageMigrationTaskResultState.COMPLETED) {
                if (result.isFileMigration()) {
                    // File migration finished, mark account as in FILE_MIGRATION_COMPLETED
                    attemptStageTransition(mConfig.getAccountStage(), AccountStage.FILE_MIGRATION_COMPLETED);
                }

                if (result.isFileRollback()) {
                    // File rollback finished, move the account back to NOT_STARTED
                    AccountStage accountStage = mConfig.getAccountStage();
                    // The rollback table only allows FILE_MIGRATION_STARTED to go to NOT_STARTED,
                    // apart from staying on NOT_STARTED.
                    attemptRollbackStageTransition(accountStage, AccountStage.NOT_STARTED);
                }
            } else {
                // Any status other than COMPLETED only logs a warning; downloads have already
                // resumed and the stage is unchanged.
                DLog.warnf("DWNLD SSD : Unexpected task result status : %s", status);
            }
        }
    }

    /**
     * Progress messages are dropped, and no progress state is kept.
     */
    @Override
    public void onProgress(@Nonnull final String progressMessage) {
        // No-op
    }

    @Override
    public void onInterrupt(@Nonnull final StorageMigrationTaskResult result) {
        // An interrupted task is counted as INTERRUPTED and sent to insights as Cancelled. The
        // account stage is not changed.
        if (result.isFileMigration() || result.isFileRollback()) {
            deregisterEventListener();
            resumeDownloadsIfPaused();
            mMigrationEventReporter.reportMigrationUnSuccessful(result.mUnsuccessfulReason, StorageMigrationTaskResultState.INTERRUPTED,
                    mUser.isAdult(), result.isFileRollback());

            DownloadsInsightsEventReporter.SingletonHolder.INSTANCE.reportFileMigrationTaskResult(
                mConfig.getAccountStage(),
                Result.Cancelled,
                result.mUnsuccessfulReason,
                result.isFileRollback()
            );
        }
    }

    @Override
    public void onFail(@Nonnull final StorageMigrationTaskResult result, @Nonnull final Optional<String> throwableMessage) {
        // A failed task is counted as FAILED and sent to insights as Failure, with the task's
        // reason. The account stage stays where it was.
        if (result.isFileMigration() || result.isFileRollback()) {
            deregisterEventListener();
            resumeDownloadsIfPaused();
            mMigrationEventReporter.reportMigrationUnSuccessful(result.mUnsuccessfulReason, StorageMigrationTaskResultState.FAILED,
                    mUser.isAdult(), result.isFileRollback());

            DownloadsInsightsEventReporter.SingletonHolder.INSTANCE.reportFileMigrationTaskResult(
                mConfig.getAccountStage(),
                Result.Failure,
                result.mUnsuccessfulReason,
                result.isFileRollback()
            );
        }
    }

    // <<< Events end supported by the StorageMigrationTaskEventListener

    //<<< Start: Events supported by the ConnectionEventListener

    @Override
    public void onWanConnected() {
        // No-op
    }

    /**
     * Connectivity changes do not affect the migration; all three connection callbacks are empty.
     */
    @Override
    public void onWifiConnected() {
        // No-op
    }

    @Override
    public void onDisconnected() {
        // No-op
    }
    // <<< Events end supported by the ConnectionEventListener

    // MigrationController static/inner classes/enums
    /**
     * The downloads asset local store account migration state
     */
    public enum AccountStage implements MetricParameter {
        /**
         * Listed in forward pipeline order. Each constant's string is used in metric names and
         * logs, not for parsing.
         */
        NOT_STARTED("notStarted"),
        DB_MIGRATION_STARTED("DBMigrationStarted"),
        DB_MIGRATION_COMPLETED("DBMigrationCompleted"),
        FILE_MIGRATION_STARTED("FileMigrationStarted"),
        FILE_MIGRATION_COMPLETED("FileMigrationCompleted"),
        ACCOUNT_COMPLETED("AccountCompleted"),
        PURGE_COMPLETED("PurgeCompleted"),
        // Used when no matching stage was found
        UNKNOWN("unknown");

        /**
         * Reportable form returned by toReportableString, for example "notStarted" for
         * NOT_STARTED.
         */
        public final String mStage;

        AccountStage(final String stage) {
            mStage = stage;
        }

        /**
         * Matches the enum name without regard to case, not mStage. So "purge_completed" gives
         * PURGE_COMPLETED, but "PurgeCompleted" matches nothing and gives UNKNOWN.
         */
        public static AccountStage fromString(@Nonnull String value) {
            for (AccountStage item : values()) {
                if (item.name().equalsIgnoreCase(value)) {
                    return item;
                }
            }
            // A value that does not match fails weakly and falls back to UNKNOWN, which has no
            // transitions except staying on the same stage.
            Preconditions2.failWeakly("unexpected account stage");
            return UNKNOWN;
        }

        @Override
        public String toReportableString() {
            return mStage;
        }
    }
    /**
     * Allowed Account Stage transitions
     * K -> V it is allowed for Key stage to transit to Value stage
     * migration pipeline: NOT_STARTED -> DB_MIGRATION_STARTED -> DB_MIGRATION_COMPLETED
     *                      -> FILE_MIGRATION_STARTED -> FILE_MIGRATION_COMPLETED -> ACCOUNT_COMPLETED
     */
    public final static ImmutableMap<AccountStage, AccountStage> ALLOWED_ACCOUNT_STAGE_TRANSITION = ImmutableMap.of(
                AccountStage.NOT_STARTED, AccountStage.DB_MIGRATION_STARTED,
                AccountStage.DB_MIGRATION_STARTED, AccountStage.DB_MIGRATION_COMPLETED,
                AccountStage.DB_MIGRATION_COMPLETED, AccountStage.FILE_MIGRATION_STARTED,
                AccountStage.FILE_MIGRATION_STARTED, AccountStage.FILE_MIGRATION_COMPLETED,
                AccountStage.FILE_MIGRATION_COMPLETED, AccountStage.ACCOUNT_COMPLETED);

    /**
     * Allowed Account Stage transitions for the rollback flow
     */
    public final static ImmutableMap<AccountStage, AccountStage> ALLOWED_ACCOUNT_ROLLBACK_STAGE_TRANSITION = ImmutableMap.of(
            AccountStage.ACCOUNT_COMPLETED, AccountStage.DB_MIGRATION_COMPLETED,
            AccountStage.DB_MIGRATION_COMPLETED, AccountStage.DB_MIGRATION_STARTED,
            AccountStage.DB_MIGRATION_STARTED, AccountStage.FILE_MIGRATION_COMPLETED,
            AccountStage.FILE_MIGRATION_COMPLETED, AccountStage.FILE_MIGRATION_STARTED,
            AccountStage.FILE_MIGRATION_STARTED, AccountStage.NOT_STARTED);

    /**
     * A list of {@link MigrationController.AccountStage} that need to use the private storage
     */
    public final static ImmutableList<AccountStage> NEED_TO_USE_PRIVATE_STORAGE = ImmutableList.of(
            AccountStage.DB_MIGRATION_COMPLETED,
            AccountStage.FILE_MIGRATION_STARTED,
            AccountStage.FILE_MIGRATION_COMPLETED,
            AccountStage.ACCOUNT_COMPLETED,
            AccountStage.PURGE_COMPLETED);

    /**
     * Stages where the rollback flow needs private storage. Unlike the forward list, it includes
     * DB_MIGRATION_STARTED and leaves out both FILE_MIGRATION stages.
     */
    public final static ImmutableList<AccountStage> NEED_TO_USE_PRIVATE_STORAGE_FOR_ROLLBACK = ImmutableList.of(
            AccountStage.DB_MIGRATION_STARTED,
            AccountStage.DB_MIGRATION_COMPLETED,
            AccountStage.ACCOUNT_COMPLETED,
            AccountStage.PURGE_COMPLETED);
}
