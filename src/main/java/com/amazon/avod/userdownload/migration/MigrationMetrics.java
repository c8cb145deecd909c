package com.amazon.avod.userdownload.migration;

import com.amazon.avod.metrics.pmet.EnumeratedCounterMetricTemplate;
import com.amazon.avod.metrics.pmet.MetricComponent;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.metrics.pmet.util.Result;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.amazon.avod.userdownload.internal.OwningApplication;
import com.amazon.avod.userdownload.internal.migration.StorageMigrationTaskResultState;
import com.amazon.avod.userdownload.internal.migration.UnsuccessfulReason;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * This class implements the {@link EnumeratedCounterMetricTemplate} interface in order to have a single instance of {@link ValidatedCounterMetric}
 * objects for the all the metrics used for Downloads Migration workflows.
 */
public enum MigrationMetrics implements EnumeratedCounterMetricTemplate {
    /**
     * Tracks successful migrations.
     */
    MIGRATION_SUCCESS(new MetricNameTemplate("Migration:Success")),

    /**
     * Tracks successful rollbacks of a migration.
     */
    MIGRATION_ROLLBACK_SUCCESS(new MetricNameTemplate("Migration:Rollback:Success")),

    /**
     * Tracks the rate of unsuccessful migrations with the associated {@link UnsuccessfulReason}
     */
    MIGRATION_UNSUCCESSFUL(new MetricNameTemplate("Migration:",
                                                ImmutableList.of(StorageMigrationTaskResultState.class,
                                                                 Separator.class,
                                                                 UnsuccessfulReason.class))),

    /**
     * Tracks the rate of unsuccessful rollback with the associated {@link UnsuccessfulReason}
     */
    MIGRATION_ROLLBACK_UNSUCCESSFUL(new MetricNameTemplate("Migration:Rollback",
                                    ImmutableList.of(StorageMigrationTaskResultState.class,
                                                     Separator.class,
                                                     UnsuccessfulReason.class))),

    /**
     * Tracks the number of downloads to be migrated per migration session with the migrationState
     */
    MIGRATING_COUNT_SESSION(new MetricNameTemplate("Migration:MigratingCount:Session:",
                                                    ImmutableList.of(StorageMigrationTaskResultState.class))),

    /**
     * Tracks the number of migrated downloads per migration session with the migrationState
     */
    MIGRATED_COUNT_SESSION(new MetricNameTemplate("Migration:MigratedCount:Session:",
                                                    ImmutableList.of(StorageMigrationTaskResultState.class))),

    /**
     * Tracks the size (MB) of migrated downloads per migration session with the migrationState
     */
    MIGRATED_SIZE_SESSION(new MetricNameTemplate("Migration:MigratedSizeMB:Session:",
                                                    ImmutableList.of(StorageMigrationTaskResultState.class))),

    /**
     * Tracks the type of storage clients is using for new downloads.
     */
    MIGRATION_STORAGE_TYPE(new MetricNameTemplate("Migration:StorageType:",
                                                    ImmutableList.of(StorageType.class))),

    /**
     * Tracks successful purges of shared storage.
     */
    PURGE_SHARED_STORAGE_SUCCESS(new MetricNameTemplate("PurgeSharedStorage:Success")),

    /**
     * Tracks the rate of shared storage purge failures with the associated {@link UnsuccessfulReason}
     */
    PURGE_SHARED_STORAGE_FAILURE(new MetricNameTemplate("PurgeSharedStorage:Failure:",
                                            ImmutableList.of(UnsuccessfulReason.class))),

    /**
     * Tracks {@link MigrationController.AccountStage} transitions with their {@link Result}
     * and the two stages involved.
     */
    MIGRATION_STAGE_TRANSITION(new MetricNameTemplate("Migration:StageTransition:",
                                        ImmutableList.of(Result.class,
                                                        Separator.class,
                                                        MigrationController.AccountStage.class,
                                                        Separator.class,
                                                        MigrationController.AccountStage.class))),

    /**
     * Tracks {@link MigrationController.AccountStage} transitions made while rolling back.
     */
    MIGRATION_STAGE_TRANSITION_ROLLBACK(new MetricNameTemplate("Migration:StageTransitionRollback:",
                                            ImmutableList.of(Result.class,
                                                            Separator.class,
                                                            MigrationController.AccountStage.class,
                                                            Separator.class,
                                                            MigrationController.AccountStage.class))),

    /**
     * Tracks the count of re-downloads triggered by migration for missing downloads.
     */
    MISSING_DOWNLOAD_REDOWNLOAD(new MetricNameTemplate("Migration:MissingDownloadRedownload"));

    /**
     * Each constant's name is its literal prefix followed by the listed parameter classes in that
     * order, so the name parameters passed to format must follow the same order.
     */
    public final MetricNameTemplate mNameTemplate;
    public final MetricValueTemplates mValueTemplates;

    /**
     * Only the name differs between constants. All metrics share one value template keyed by
     * "OwningApp:" with an OwningApplication parameter, so every value is broken down by owning
     * application.
     */
    MigrationMetrics(final MetricNameTemplate nameTemplate) {
        mNameTemplate = Preconditions.checkNotNull(nameTemplate, "nameTemplate");
        mValueTemplates = new MetricValueTemplates("OwningApp:", OwningApplication.class);
    }

    /**
     * This enum represents the possible {@link StorageType} where client is storing their downloads
     */
    public enum StorageType implements MetricParameter {
        /**
         * These reportable strings become part of the MIGRATION_STORAGE_TYPE metric name, for
         * example "Migration:StorageType:SharedStorage". Renaming one changes the emitted metric.
         */
        SHARED_STORAGE("SharedStorage"),
        PRIVATE_STORAGE("PrivateStorage");

        public String mType;

        private StorageType(final String type) {
            this.mType = type;
        }

        @Override
        public String toReportableString() {
            return mType;
        }
    }

    /**
     * Formats the name through this constant's template and the values through the shared
     * OwningApp template. Every metric produced is reported under MetricComponent.MIGRATION.
     */
    @Override
    public ValidatedCounterMetric format(final ImmutableList<MetricParameter> nameParameters,
                                         final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        return new ValidatedCounterMetric(mNameTemplate.format(nameParameters),
                                            mValueTemplates.format(valueParameters),
                                            MetricComponent.MIGRATION);
    }
}
