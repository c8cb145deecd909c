/*
 * Builds download counter metrics. Each constant owns a name template: a fixed prefix and an
 * ordered list of parameter types. format fills that template with the caller's name parameters.
 * It then pairs the name with the shared value templates and tags it with the DOWNLOADS component.
 * The nested enums are the parameter values the templates accept. Most map to a fixed label, while
 * ClientMode reports its constant name. ErrorKPIBreakdownType.fromErrorCount turns a raw count
 * into one of the buckets used by the breakdown metrics.
 */
package com.amazon.avod.metrics.pmet;

import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.metrics.pmet.util.ReportableInteger;
import com.amazon.avod.metrics.pmet.util.Result;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.UserDownloadType;
import com.amazon.avod.userdownload.internal.OwningApplication;
import com.amazon.avod.userdownload.reporting.Cause;
import com.google.common.collect.ImmutableList;

/**
 * Counters of user downloads: completions, errors, retries, operations, reliability and passive
 * availability. Each counts overall and by the download's location, type, quality and owning
 * application (and, where given, content type, client mode or failed assertion).
 */
public enum DownloadMetrics implements EnumeratedCounterMetricTemplate {
    /**
     * Templates without a parameter list have prefixes without a trailing colon, so the name is
     * the fixed string alone; prefixes of templates that take parameters end in a colon.
     */
    ASSERT_FAILED(new MetricNameTemplate("Download:AssertFailed")),
    /**
     * The parameter types are listed in order: a Result, a Separator, then a ReportableInteger.
     */
    AUTOMATIC_RETRY(new MetricNameTemplate("Download:AutomaticRetry:",
            ImmutableList.of(Result.class, Separator.class, ReportableInteger.class))),
    /**
     * Typed with the MetricParameter interface itself rather than a specific enum; DOWNLOAD_ERROR
     * below does the same.
     */
    DOWNLOAD_BROKEN(new MetricNameTemplate("Download:Broken:", ImmutableList.of(MetricParameter.class))),
    DOWNLOAD_COMPLETE(new MetricNameTemplate("Download:Completed")),
    DOWNLOAD_ERROR(new MetricNameTemplate("Download:Errored:", ImmutableList.of(MetricParameter.class))),
    DOWNLOAD_FIXED(new MetricNameTemplate("Download:Fixed")),
    /**
     * Takes six parameters in this order: IsAutoDownload, Separator, ReliabilityCompletionStatus,
     * ErrorStatusResult, Separator and a MetricParameter. The completion status and error status
     * are listed with no Separator between them.
     */
    IN_APP_DOWNLOAD_RELIABILITY(new MetricNameTemplate("Download:InAppReliability:",
            ImmutableList.of(IsAutoDownload.class, Separator.class, ReliabilityCompletionStatus.class,
                    ErrorStatusResult.class, Separator.class, MetricParameter.class))),
    /**
     * Uses the same ErrorKPIBreakdownType buckets as the other breakdown templates, preceded by
     * whether the download was automatic.
     */
    IN_APP_DOWNLOAD_RELIABILITY_BREAKDOWN(new MetricNameTemplate("Download:InAppReliability:Breakdown:",
            ImmutableList.of(IsAutoDownload.class, Separator.class, ErrorKPIBreakdownType.class, Separator.class,
                    MetricParameter.class))),
    OPERATION(new MetricNameTemplate("Download:Operation:", ImmutableList.of(Cause.class))),
    ORPHANED_FILE_DELETE(new MetricNameTemplate("Download:OrphanedFileDelete:", ImmutableList.of(Result.class))),
    PERSISTENCE_FAILED(new MetricNameTemplate("Download:PersistenceFailed")),
    READY_TO_WATCH(new MetricNameTemplate("Download:ReadyToWatch")),
    /**
     * An AvailabilityReportType followed directly by an ErrorStatusResult, with no Separator
     * between them.
     */
    SOFTWARE_AVAILABILITY(new MetricNameTemplate("Download:Availability:Passive:",
            ImmutableList.of(AvailabilityReportType.class, ErrorStatusResult.class))),
    SOFTWARE_AVAILABILITY_BREAKDOWN(new MetricNameTemplate("Download:Availability:Passive:Breakdown:",
            ImmutableList.of(ErrorKPIBreakdownType.class, Separator.class, MetricParameter.class))),
    /**
     * Takes one AvailabilityType, choosing whether all errors or only unexpected ones count toward
     * the rate.
     */
    SOFTWARE_AVAILABILITY_RATE(new MetricNameTemplate("Download:Availability:Passive:Rate:",
            ImmutableList.of(AvailabilityType.class))),
    /**
     * Same layout as IN_APP_DOWNLOAD_RELIABILITY but without the IsAutoDownload value and its
     * Separator.
     */
    SOFTWARE_RELIABILITY(new MetricNameTemplate("Download:Reliability:",
            ImmutableList.of(ReliabilityCompletionStatus.class, ErrorStatusResult.class, Separator.class,
                    MetricParameter.class))),
    SOFTWARE_RELIABILITY_BREAKDOWN(new MetricNameTemplate("Download:Reliability:Breakdown:",
            ImmutableList.of(ErrorKPIBreakdownType.class, Separator.class, MetricParameter.class)));

    /**
     * Shared by every constant: seven labelled value templates, from Location: to Assert:, that
     * format applies to the caller's list of value parameter lists.
     */
    private static final MetricValueTemplates VALUE_TEMPLATES = MetricValueTemplates.defaultBuilder()
            .add(new MetricNameTemplate("Location:", ImmutableList.of(UserDownloadLocation.class)))
            .add(new MetricNameTemplate("Type:", ImmutableList.of(UserDownloadType.class)))
            .add(new MetricNameTemplate("Quality:", ImmutableList.of(MediaQuality.class)))
            .add(new MetricNameTemplate("App:", ImmutableList.of(OwningApplication.class)))
            .add(new MetricNameTemplate("Content:", ImmutableList.of(ContentType.class)))
            .add(new MetricNameTemplate("ClientMode:", ImmutableList.of(ClientMode.class)))
            .add(new MetricNameTemplate("Assert:", ImmutableList.of(DownloadAssertFailed.class)))
            .build();

    public final MetricNameTemplate mNameTemplate;

    DownloadMetrics(final MetricNameTemplate nameTemplate) {
        mNameTemplate = nameTemplate;
    }

    @Override
    public ValidatedCounterMetric format(final ImmutableList<MetricParameter> nameParameters,
            final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        // The name comes from this constant's own template, and the values from the shared
        // templates.
        return new ValidatedCounterMetric(mNameTemplate.format(nameParameters), VALUE_TEMPLATES.format(valueParameters),
                MetricComponent.DOWNLOADS);
    }

    /** Whether passive availability is reported at the start (baseline) or end (final) of tracking. */
    public enum AvailabilityReportType implements MetricParameter {
        BASELINE("Baseline"),
        FINAL("Final");

        /**
         * Public and final, so the label can also be read without toReportableString.
         */
        public final String mReportableName;

        AvailabilityReportType(final String reportableName) {
            mReportableName = reportableName;
        }

        @Override
        public String toReportableString() {
            return mReportableName;
        }
    }

    /** Which errors count against availability in a rate. */
    public enum AvailabilityType implements MetricParameter {
        ALL_ERROR_TYPES("AllErrors"),
        UNEXPECTED_ERRORS_ONLY("UnexpectedErrorsOnly");

        public final String mReportableName;

        AvailabilityType(final String reportableName) {
            mReportableName = reportableName;
        }

        @Override
        public String toReportableString() {
            return mReportableName;
        }
    }

    /** The errors a download met since its baseline. */
    public enum ErrorStatusResult implements MetricParameter {
        /**
         * "NoErrors" is also ErrorKPIBreakdownType's label, so the template a value fills tells
         * the two apart.
         */
        NO_ERRORS("NoErrors"),
        ENCOUNTERED_BY_DESIGN_ERRORS("ByDesignErrors"),
        ENCOUNTERED_UNEXPECTED_ERRORS("UnexpectedErrors"),
        ENCOUNTERED_UNEXPECTED_AND_BY_DESIGN_ERRORS("UnexpectedAndByDesignErrors");

        public final String mReportableName;

        ErrorStatusResult(final String reportableName) {
            mReportableName = reportableName;
        }

        @Override
        public String toReportableString() {
            return mReportableName;
        }
    }

    /** How a tracked download attempt ended. */
    public enum ReliabilityCompletionStatus implements MetricParameter {
        COMPLETE("Complete"),
        CANCEL("Cancel");

        public final String mReportableName;

        ReliabilityCompletionStatus(final String reportableName) {
            mReportableName = reportableName;
        }

        @Override
        public String toReportableString() {
            return mReportableName;
        }
    }

    /** The number of errors since the baseline, in buckets. */
    public enum ErrorKPIBreakdownType implements MetricParameter {
        NO_ERRORS("NoErrors"),
        ONE_ERROR("OneError"),
        MULTIPLE_ERRORS("MultipleErrors");

        public final String mReportableName;

        ErrorKPIBreakdownType(final String reportableName) {
            mReportableName = reportableName;
        }

        /**
         * Counts of zero or below give NO_ERRORS, exactly 1 gives ONE_ERROR, and 2 or more gives
         * MULTIPLE_ERRORS; for example, -1 and 0 both give NO_ERRORS.
         */
        public static ErrorKPIBreakdownType fromErrorCount(final int errorCount) {
            return errorCount <= 0 ? NO_ERRORS : errorCount == 1 ? ONE_ERROR : MULTIPLE_ERRORS;
        }

        @Override
        public String toReportableString() {
            return mReportableName;
        }
    }

    /** Whether the device had full network access when reporting. */
    public enum ClientMode implements MetricParameter {
        ONLINE,
        OFFLINE;

        @Override
        public String toReportableString() {
            // Reports name(), so renaming ONLINE or OFFLINE changes the reported string, unlike
            // the other enums, whose labels are fixed strings.
            return name();
        }
    }

    /** Whether a download was started automatically or by the user. */
    public enum IsAutoDownload implements MetricParameter {
        /**
         * Both labels are fixed strings, so the constants can be renamed without changing the
         * reported value.
         */
        AUTO_DOWNLOAD("AutoDownload"),
        USER_DOWNLOAD("UserDownload");

        public final String mReportableName;

        IsAutoDownload(final String reportableName) {
            mReportableName = reportableName;
        }

        @Override
        public String toReportableString() {
            return mReportableName;
        }
    }
}
