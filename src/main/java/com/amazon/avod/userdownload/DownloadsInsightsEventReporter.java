package com.amazon.avod.userdownload;

import com.amazon.avod.identity.Identity;
import com.amazon.avod.insights.InsightsEventReporter;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.util.Result;
import com.amazon.avod.userdownload.internal.migration.UnsuccessfulReason;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Non-PMET metric reporting for Download usage.
 *
 * Metrics will be reported from all customers who use downloads, inclusive of both primary and secondary users.
 */
public class DownloadsInsightsEventReporter {
    /**
     * The events that can be reported for migration.
     */
    public enum MigrationEvent {
        /**
         * Download migration stage transition.
         */
        MIGRATION_STAGE_TRANSITION("MigrationStageTransition"),

        /**
         * Download Migration Rollback stage transition.
         */
        ROLLBACK_STAGE_TRANSITION("RollbackStageTransition"),

        /**
         * Download database migration task result.
         */
        DB_MIGRATION_TASK("DBMigrationTask"),

        /**
         * Downloads database rollback task result.
         */
        DB_ROLLBACK_TASK("DBRollbackTask"),

        /**
         * Download file migration task result.
         */
        FILE_MIGRATION_TASK("FileMigrationTask"),

        /**
         * Downloads files rollback task result.
         */
        FILE_ROLLBACK_TASK("FileRollbackTask"),

        /**
         * Force deprecation triggered.
         */
        FORCE_DEPRECATION("ForceDeprecation"),

        /**
         * Count the number of device storage types for migration.
         */
        STORAGE_TYPE("StorageType"),

        /**
         * Reports an unexpected migration stage.
         */
        MIGRATION_UNEXPECTED_STAGE("MigrationUnexpectedStage"),

        /**
         * Reports an unexpected rollback stage.
         */
        ROLLBACK_UNEXPECTED_STAGE("RollbackUnexpectedStage");

        /**
         * The exact string sent as the event name in every report. Renaming it changes the
         * recorded metric; renaming the enum constant does not.
         */
        public final String mEvent;

        /**
         * @param event the metric identifier.
         */
        MigrationEvent(@Nonnull final String event) {
            Preconditions.checkNotNull(event, "event");
            this.mEvent = event;
        }
    }

    /**
     * Reports the result of the download database migration task.
     *
     * @param currentState the current migration state.
     * @param result the result of the task.
     * @param reason the reason the request failed.
     * @param rollback whether the rollback of db was triggered or not
     */
    public void reportDBMigrationTaskResult(@Nonnull MetricParameter currentState,
                                            @Nonnull final Result result,
                                            @Nonnull final UnsuccessfulReason reason,
                                            final boolean rollback) {
        Preconditions.checkNotNull(currentState, "currentState");
        Preconditions.checkNotNull(result, "result");

        MigrationEvent event;
        // The rollback flag only picks the event name. Result, reason and state are reported the
        // same way for migration and rollback.
        if (rollback) {
            event = MigrationEvent.DB_ROLLBACK_TASK;
        } else {
            event = MigrationEvent.DB_MIGRATION_TASK;
        }

        // Arguments go as primary-user flag, event name, result, reason, then state name. Result
        // and reason are sent by enum constant name, so renaming one of those constants changes
        // the reported value.
        InsightsEventReporter.SingletonHolder.INSTANCE.reportEvent(
                isPrimaryUser(),
                event.mEvent,
                result.name(),
                reason.name(),
                currentState.toReportableString());
    }

    /**
     * Reports the result of the download file migration task.
     *
     * @param currentState the current migration state.
     * @param result the result of the task.
     * @param reason the reason the request failed.
     * @param rollback whether the rollback of files was triggered or not
     */
    public void reportFileMigrationTaskResult(@Nonnull MetricParameter currentState,
                                              @Nonnull final Result result,
                                              @Nonnull final UnsuccessfulReason reason,
                                              final boolean rollback) {
        Preconditions.checkNotNull(currentState, "currentState");
        Preconditions.checkNotNull(result, "result");

        MigrationEvent event;
        // Same choice as the database task: rollback reports FILE_ROLLBACK_TASK, otherwise
        // FILE_MIGRATION_TASK.
        if (rollback) {
            event = MigrationEvent.FILE_ROLLBACK_TASK;
        } else {
            event = MigrationEvent.FILE_MIGRATION_TASK;
        }

        InsightsEventReporter.SingletonHolder.INSTANCE.reportEvent(
                isPrimaryUser(),
                event.mEvent,
                result.name(),
                reason.name(),
                currentState.toReportableString());
    }

    /**
     * Reports an attempt to move the migration, or its rollback, from one stage to the next.
     */
    public void reportStageTransition(@Nonnull final MetricParameter currentStage,
                                      @Nonnull final MetricParameter nextStage,
                                      @Nonnull final Result result,
                                      @Nonnull final UnsuccessfulReason reason,
                                      final boolean rollback) {
        final MigrationEvent event = rollback
                ? MigrationEvent.ROLLBACK_STAGE_TRANSITION
                : MigrationEvent.MIGRATION_STAGE_TRANSITION;
        InsightsEventReporter.SingletonHolder.INSTANCE.reportEvent(
                isPrimaryUser(),
                event.mEvent,
                result.name(),
                reason.name(),
                currentStage.toReportableString(),
                nextStage.toReportableString());
    }

    /**
     * Reports that the migration found the account in a stage it should not be in.
     */
    public void reportMigrationUnexpectedStage(@Nonnull final MetricParameter unexpectedStage) {
        InsightsEventReporter.SingletonHolder.INSTANCE.reportEvent(
                isPrimaryUser(),
                MigrationEvent.MIGRATION_UNEXPECTED_STAGE.mEvent,
                unexpectedStage.toReportableString());
    }

    /**
     * Reports that a force deprecation for downloads migration was triggered.
     * @param result tracks whether the request was successful.
     * @param reason the reason the request failed.
     */
    public void reportForceDeprecationTriggered(@Nonnull Result result, @Nonnull UnsuccessfulReason reason) {
        Preconditions.checkNotNull(result, "result");

        // Unlike the task reports, this event carries no migration state, only the result and
        // reason names.
        InsightsEventReporter.SingletonHolder.INSTANCE
                .reportEvent(
                        isPrimaryUser(),
                        MigrationEvent.FORCE_DEPRECATION.mEvent,
                        result.name(),
                        reason.name());
    }

    /**
     * Read from the household info on every call rather than kept, so each report uses the value
     * current when it is sent. This flag is what separates primary and secondary users' events.
     */
    public final boolean isPrimaryUser() {
        return Identity.SingletonHolder.sInstance.getHouseholdInfo().isPrimaryProfile();
    }

    /**
     * Holds the single instance.
     */
    public static class SingletonHolder {
        /**
         * Created when this holder class is first loaded.
         */
        public static DownloadsInsightsEventReporter INSTANCE = new DownloadsInsightsEventReporter();
    }
}
