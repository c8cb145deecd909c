/*
 * Turns one CustomerSession's counters into metrics in a single static call that keeps no state
 * between calls. For each kind of issue it reads a count from the session and reports the matching
 * FREE metric when the count is zero, or the matching COUNT metric incremented by that count when
 * it is not. Crashes and out-of-memory errors also get separate foreground and background metrics.
 * Three timer metrics report foreground, background and combined session time.
 */
package com.amazon.avod.customersession;

import com.amazon.avod.metrics.pmet.ValidatedCounterMetricBuilder;
import com.amazon.avod.perf.DurationMetric;
import com.amazon.avod.perf.Profiler;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * Utility class to report the CustomerSession metrics
 */
public class CustomerSessionMetricsReporter {

    public static void reportSession(final CustomerSession customerSession) {
        // Throws a NullPointerException naming the argument before anything is sent, so a null
        // session reports no metric at all, not even the session count.
        Preconditions.checkNotNull(customerSession, "customerSession");

        // We report an event for each new customer session
        new ValidatedCounterMetricBuilder(CustomerSessionMetrics.CUSTOMER_SESSION_COUNT, true).report();

        // Customer impacting issues
        int customerImpactingFatalCount = customerSession.getTotalErrorCount();
        // The FREE and COUNT metrics in each pair are exclusive; a session adds to exactly one of
        // them, e.g. 3 errors add 3 to ERROR_COUNT and nothing to ERROR_FREE.
        if (customerImpactingFatalCount == 0) {
            new ValidatedCounterMetricBuilder(CustomerSessionMetrics.ERROR_FREE, true).report();
        } else {
            ValidatedCounterMetricBuilder builder = new ValidatedCounterMetricBuilder(CustomerSessionMetrics.ERROR_COUNT, true);
            // The increment is set before report() so the metric carries the full count rather
            // than whatever value the builder starts with.
            builder.mIncrementValue = customerImpactingFatalCount;
            builder.report();
        }

        // Fatal errors
        int fatalTraceCount = customerSession.getTotalFatalCount();
        if (fatalTraceCount == 0) {
            new ValidatedCounterMetricBuilder(CustomerSessionMetrics.FATAL_FREE, true).report();
        } else {
            ValidatedCounterMetricBuilder builder = new ValidatedCounterMetricBuilder(CustomerSessionMetrics.FATAL_COUNT, true);
            builder.mIncrementValue = fatalTraceCount;
            builder.report();
        }

        // Crashes
        int totalCrashCount = customerSession.getTotalCrashCount();
        if (totalCrashCount == 0) {
            new ValidatedCounterMetricBuilder(CustomerSessionMetrics.CRASH_FREE, true).report();
        } else {
            // The foreground and background metrics are each sent only when their own count is
            // positive, e.g. 2 foreground and 0 background crashes add 2 to
            // FOREGROUND_CRASH_COUNT, send no background metric, then add the total to
            // TOTAL_CRASH_COUNT.
            int foregroundCrashCount = customerSession.getForegroundCrashCount();
            if (foregroundCrashCount > 0) {
                ValidatedCounterMetricBuilder builder = new ValidatedCounterMetricBuilder(CustomerSessionMetrics.FOREGROUND_CRASH_COUNT, true);
                builder.mIncrementValue = foregroundCrashCount;
                builder.report();
            }

            int backgroundCrashCount = customerSession.getBackgroundCrashCount();
            if (backgroundCrashCount > 0) {
                ValidatedCounterMetricBuilder builder = new ValidatedCounterMetricBuilder(CustomerSessionMetrics.BACKGROUND_CRASH_COUNT, true);
                builder.mIncrementValue = backgroundCrashCount;
                builder.report();
            }

            // TOTAL_CRASH_COUNT is sent whenever the total is nonzero, using the session's own
            // total, not a sum of the two counts above.
            ValidatedCounterMetricBuilder builder = new ValidatedCounterMetricBuilder(CustomerSessionMetrics.TOTAL_CRASH_COUNT, true);
            builder.mIncrementValue = totalCrashCount;
            builder.report();
        }

        // Out of Memory errors
        int totalOomCount = customerSession.getTotalOomCount();
        if (totalOomCount == 0) {
            new ValidatedCounterMetricBuilder(CustomerSessionMetrics.OOM_FREE, true).report();
        } else {
            // Follows the same split as crashes: each positive part is sent separately, then the
            // total.
            int foregroundOomCount = customerSession.getForegroundOomCount();
            if (foregroundOomCount > 0) {
                ValidatedCounterMetricBuilder builder = new ValidatedCounterMetricBuilder(CustomerSessionMetrics.FOREGROUND_OOM_COUNT, true);
                builder.mIncrementValue = foregroundOomCount;
                builder.report();
            }

            int backgroundOomCount = customerSession.getBackgroundOomCount();
            if (backgroundOomCount > 0) {
                ValidatedCounterMetricBuilder builder = new ValidatedCounterMetricBuilder(CustomerSessionMetrics.BACKGROUND_OOM_COUNT, true);
                builder.mIncrementValue = backgroundOomCount;
                builder.report();
            }

            // TOTAL_OOM_COUNT takes its value from getTotalOomCount, not from the foreground and
            // background counts.
            ValidatedCounterMetricBuilder builder = new ValidatedCounterMetricBuilder(CustomerSessionMetrics.TOTAL_OOM_COUNT, true);
            builder.mIncrementValue = totalOomCount;
            builder.report();
        }

        // User application force close popup
        int userAppForceCloseCount = customerSession.getUserAppForceCloseCount();
        if (userAppForceCloseCount == 0) {
            new ValidatedCounterMetricBuilder(CustomerSessionMetrics.USER_APP_FORCE_CLOSE_FREE, true).report();
        } else {
            ValidatedCounterMetricBuilder builder = new ValidatedCounterMetricBuilder(CustomerSessionMetrics.USER_APP_FORCE_CLOSE_COUNT, true);
            builder.mIncrementValue = userAppForceCloseCount;
            builder.report();
        }

        // The problem count is read from the session as a value of its own; this method does not
        // derive it from the counts reported above.
        int totalProblemCount = customerSession.getTotalProblemCount();
        if (totalProblemCount == 0) {
            new ValidatedCounterMetricBuilder(CustomerSessionMetrics.PROBLEM_FREE, true).report();
        } else {
            ValidatedCounterMetricBuilder builder = new ValidatedCounterMetricBuilder(CustomerSessionMetrics.PROBLEM_COUNT, true);
            builder.mIncrementValue = totalProblemCount;
            builder.report();
        }

        int missingImageCount = customerSession.getMissingImageCount();
        if (missingImageCount == 0) {
            new ValidatedCounterMetricBuilder(CustomerSessionMetrics.MISSING_IMAGE_FREE, true).report();
        } else {
            ValidatedCounterMetricBuilder builder = new ValidatedCounterMetricBuilder(CustomerSessionMetrics.MISSING_IMAGE_COUNT, true);
            builder.mIncrementValue = missingImageCount;
            builder.report();
        }

        int appRestartCount = customerSession.getAppRestartCount();
        // The restart pair has mismatched names: zero restarts go to APP_RESTART_FREE, and a
        // nonzero count goes to TOTAL_APP_RESTART_COUNT.
        if (appRestartCount == 0) {
            new ValidatedCounterMetricBuilder(CustomerSessionMetrics.APP_RESTART_FREE, true).report();
        } else {
            ValidatedCounterMetricBuilder builder = new ValidatedCounterMetricBuilder(CustomerSessionMetrics.TOTAL_APP_RESTART_COUNT, true);
            builder.mIncrementValue = appRestartCount;
            builder.report();
        }

        // User-initiated restarts have their own pair, read from a separate getter, so one session
        // can add to both the total restart metric and the user restart metric.
        int userAppRestartCount = customerSession.getUserAppRestartCount();
        if (userAppRestartCount == 0) {
            new ValidatedCounterMetricBuilder(CustomerSessionMetrics.USER_APP_RESTART_FREE, true).report();
        } else {
            ValidatedCounterMetricBuilder builder = new ValidatedCounterMetricBuilder(CustomerSessionMetrics.USER_APP_RESTART_COUNT, true);
            builder.mIncrementValue = userAppRestartCount;
            builder.report();
        }

        // Application not responding (ANR) popup
        int applicationNotRespondingCount = customerSession.getApplicationNotRespondingCount();
        if (applicationNotRespondingCount == 0) {
            new ValidatedCounterMetricBuilder(CustomerSessionMetrics.APPLICATION_NOT_RESPONDING_FREE, true).report();
        } else {
            ValidatedCounterMetricBuilder builder = new ValidatedCounterMetricBuilder(CustomerSessionMetrics.APPLICATION_NOT_RESPONDING_COUNT, true);
            builder.mIncrementValue = applicationNotRespondingCount;
            builder.report();
        }

        // The timer metrics read the session's millisecond fields directly instead of going
        // through getters, and they are sent even when both fields are zero.
        Profiler.reportTimerMetric(new DurationMetric("CustomerSession", ImmutableList.of("ForegroundMilliseconds"), customerSession.mTotalForegroundMillis));
        Profiler.reportTimerMetric(new DurationMetric("CustomerSession", ImmutableList.of("BackgroundMilliseconds"), customerSession.mTotalBackgroundMillis));
        // The combined time is computed here as the sum of the two fields, e.g. 40000 ms
        // foreground and 20000 ms background report 60000.
        Profiler.reportTimerMetric(new DurationMetric("CustomerSession", ImmutableList.of("TotalMilliseconds"),
                customerSession.mTotalForegroundMillis + customerSession.mTotalBackgroundMillis));

        // Playback-start failures are reported last, after the timers, using the same FREE and
        // COUNT split as the other issues.
        int playbackCount =customerSession.getPlaybackCount();
        if (playbackCount == 0) {
            new ValidatedCounterMetricBuilder(CustomerSessionMetrics.PLAYBACK_FREE, true).report();
        } else {
            ValidatedCounterMetricBuilder builder = new ValidatedCounterMetricBuilder(CustomerSessionMetrics.PLAYBACK_COUNT, true);
            builder.mIncrementValue = playbackCount;
            builder.report();
        }
    }
}
