/*
 * Builds the migration counter metrics. A shared value parameter names the owning application,
 * chosen by the user's adult flag, and MigrationController adds it to each of its reports. The
 * counter for an unsuccessful task is named after the result classification and the reason.
 */
package com.amazon.avod.userdownload.migration;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.ValidatedCounterMetricBuilder;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.amazon.avod.userdownload.internal.OwningApplication;
import com.amazon.avod.userdownload.internal.migration.StorageMigrationTaskResultState;
import com.amazon.avod.userdownload.internal.migration.UnsuccessfulReason;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Reports migration related metrics
 */
public class MigrationEventReporter {
    /**
     * Get the value parameters common to other migration related reports
     * @param isAdult whether the user is adult
     * @return the common value parameters
     */
    @Nonnull
    public static ImmutableList<MetricParameter> getGenericValueParameters(final boolean isAdult) {
        // Adults map to AMAZON_VIDEO and everyone else to FREETIME, always as a single-element
        // list.
        return ImmutableList.of(isAdult ? OwningApplication.AMAZON_VIDEO : OwningApplication.FREETIME);
    }

    /**
     * Both enums are required; a null throws NullPointerException before anything is reported.
     */
    public void reportMigrationUnSuccessful(@Nonnull final UnsuccessfulReason reason,
                                            @Nonnull final StorageMigrationTaskResultState classification,
                                            final boolean isAdult,
                                            final boolean isRollback) {

        checkNotNull(reason, "reason");
        checkNotNull(classification, "state");

        // The rollback flag only changes the metric name.
        MigrationMetrics metric = isRollback ? MigrationMetrics.MIGRATION_ROLLBACK_UNSUCCESSFUL : MigrationMetrics.MIGRATION_UNSUCCESSFUL;

        // The name parameters are the classification and the reason joined by a colon, for example
        // an interrupted task followed by its reason.
        new ValidatedCounterMetricBuilder(metric, true)
                .addNameParameter(classification)
                .addNameParameter(Separator.COLON)
                .addNameParameter(reason)
                .addValueParameters(getGenericValueParameters(isAdult))
                .report();
    }
}
