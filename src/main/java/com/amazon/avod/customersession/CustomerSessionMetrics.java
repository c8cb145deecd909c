package com.amazon.avod.customersession;

import com.amazon.avod.metrics.pmet.EnumeratedCounterMetricTemplate;
import com.amazon.avod.metrics.pmet.MetricComponent;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.android.tools.r8.GeneratedOutlineSupport;
import com.google.common.collect.ImmutableList;

/**
 * CounterMetrics for reporting CustomerSession measurements.
 */
public enum CustomerSessionMetrics implements EnumeratedCounterMetricTemplate {
    /**
     * Default metric type for logging a single event for each CustomerSession.
     */
    CUSTOMER_SESSION_COUNT(MetricValueTemplates.defaultBuilder().build()),

    /**
     * Reports customers being impacted by errors.
     */
    ERROR_COUNT(GeneratedOutlineSupport.outline3("ErrorCount")),

    /**
     * Reports customers not being impacted by errors.
     */
    ERROR_FREE(GeneratedOutlineSupport.outline3("ErrorFree")),

    /**
     * Reports errors impacting customers in a fatal manner.
     */
    FATAL_COUNT(GeneratedOutlineSupport.outline3("FatalCount")),

    /**
     * Reports customers not being impacted by fatal errors.
     */
    FATAL_FREE(GeneratedOutlineSupport.outline3("FatalFree")),

    /**
     * Reports customers experiencing at least one crash and the total number of crashes.
     */
    TOTAL_CRASH_COUNT(GeneratedOutlineSupport.outline3("TotalCrashCount")),

    /**
     * Reports customers experiencing at least one crash in the foreground and the total number of crashes.
     */
    FOREGROUND_CRASH_COUNT(GeneratedOutlineSupport.outline3("ForegroundCrashCount")),

    /**
     * Reports customers experiencing at least one crash in the background and the total number of crashes.
     */
    BACKGROUND_CRASH_COUNT(GeneratedOutlineSupport.outline3("BackgroundCrashCount")),

    /**
     * Reports customers experiencing an out-of-memory error and the total number of out-of-memory errors.
     */
    TOTAL_OOM_COUNT(GeneratedOutlineSupport.outline3("TotalOutOfMemoryCount")),

    /**
     * Reports customers experiencing an out-of-memory error in the foreground and the total number of out-of-memory errors.
     */
    FOREGROUND_OOM_COUNT(GeneratedOutlineSupport.outline3("ForegroundOutOfMemoryCount")),

    /**
     * Reports customers experiencing an out-of-memory error in the background and the total number of out-of-memory errors.
     */
    BACKGROUND_OOM_COUNT(GeneratedOutlineSupport.outline3("BackgroundOutOfMemoryCount")),

    /**
     * Reports customers that don't experience crashes.
     */
    CRASH_FREE(GeneratedOutlineSupport.outline3("CrashFree")),

    /**
     * Reports customers that don't experience out-of-memory errors.
     */
    OOM_FREE(GeneratedOutlineSupport.outline3("OutOfMemoryFree")),

    /**
     * Reports customers that don't experience images missing.
     */
    MISSING_IMAGE_FREE(GeneratedOutlineSupport.outline3("MissingImageFree")),

    /**
     * Reports customers impacted by missing images along with the counts of images missing.
     */
    MISSING_IMAGE_COUNT(GeneratedOutlineSupport.outline3("MissingImageCount")),

    /**
     * Reports customers not being impacted by problems.
     */
    PROBLEM_FREE(GeneratedOutlineSupport.outline3("ProblemFree")),

    /**
     * Reports customers being impacted by problems such as errors, images missing, crashes, out-of-memory errors.
     */
    PROBLEM_COUNT(GeneratedOutlineSupport.outline3("ProblemCount")),

    /**
     * Reports customers not being impacted by "application not responding" popups.
     */
    APPLICATION_NOT_RESPONDING_FREE(GeneratedOutlineSupport.outline3("ApplicationNotRespondingFree")),

    /**
     * Reports customers impacted by "application not responding" popups along with a count of the number of occurrences.
     */
    APPLICATION_NOT_RESPONDING_COUNT(GeneratedOutlineSupport.outline3("ApplicationNotRespondingCount")),

    /**
     * Reports customers not being impacted by "user app force close" popups.
     */
    USER_APP_FORCE_CLOSE_FREE(GeneratedOutlineSupport.outline3("UserAppForceCloseFree")),

    /**
     * Reports customers impacted by "user app force close" popups along with a count of the number of occurrences.
     */
    USER_APP_FORCE_CLOSE_COUNT(GeneratedOutlineSupport.outline3("UserAppForceCloseCount")),

    /**
     * Reports customers with user-initiated app restarts along with a count of the number of occurrences.
     */
    USER_APP_RESTART_COUNT(GeneratedOutlineSupport.outline3("UserAppRestartCount")),

    /**
     * Reports customers without user-initiated app restarts.
     */
    USER_APP_RESTART_FREE(GeneratedOutlineSupport.outline3("UserAppRestartFree")),

    /**
     * Reports customers with app restarts along with a count of the number of occurrences.
     */
    TOTAL_APP_RESTART_COUNT(GeneratedOutlineSupport.outline3("TotalAppRestartCount")),

    /**
     * Reports customers without app restarts.
     */
    APP_RESTART_FREE(GeneratedOutlineSupport.outline3("AppRestartFree")),

    /**
     * Reports customers not being impacted by failure to start playback.
     */
    PLAYBACK_FREE(GeneratedOutlineSupport.outline3("PlaybackFree")),

    /**
     * Reports customers impacted by failure to start playback along with a count of the number of occurrences.
     */
    PLAYBACK_COUNT(GeneratedOutlineSupport.outline3("PlaybackCount")),
    /**
     * Every constant supplies its own value template. New metrics go before this semicolon, and
     * each one reports under the shared "CustomerSession" name domain below.
     */
    ;

    /**
     * Domain suffix for CustomerSession metrics
     */
    public final MetricNameTemplate mNameTemplate = new MetricNameTemplate("CustomerSession");

    /**
     * This is the per-constant value template. CUSTOMER_SESSION_COUNT uses the default builder
     * output. All the others use a template built from their metric string, such as "ErrorFree" or
     * "PlaybackCount".
     */
    public final MetricValueTemplates mValueTemplates;
    /**
     * Enum constructors run once per constant, when the enum class is initialised. Nothing outside
     * the constant list can create instances.
     */
    private CustomerSessionMetrics(final MetricValueTemplates valueTemplates) {
        mValueTemplates = valueTemplates;
    }

    /**
     * Builds the concrete counter metric from three parts. The name comes from the shared
     * "CustomerSession" template plus the suffix parameters. The value comes from this constant's
     * template plus the criteria parameters. Every constant is tagged with the same component, so
     * changing it here moves all CustomerSession metrics together.
     */
    @Override
    public ValidatedCounterMetric format(final ImmutableList<MetricParameter> suffixParameters,
                                         final ImmutableList<ImmutableList<MetricParameter>> criteriaParameters) {
        // The argument order is name, value, component. Each list is formatted by its own
        // template, so suffix and criteria parameters are never mixed.
        return new ValidatedCounterMetric(mNameTemplate.format(suffixParameters),
                                          mValueTemplates.format(criteriaParameters),
                                          MetricComponent.CUSTOMER_SESSION);
    }
}
