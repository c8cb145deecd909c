/*
 * Adds edge-cache and network-error metrics on top of the base listener, whose handling always
 * runs first in both callbacks. When a request completes, it reads the first `X-Cache` value and
 * sorts it into a cache source and an outcome. It then reports the execution duration as a timer
 * named after the API short name and that source. A second timer is added when the `Age` header
 * parses as an integer. When a network event carries an exception, unknown-host errors also go to
 * a shared handler, and every such exception is counted with the terminator URL id and the device
 * API level.
 */
package com.amazon.avod.http;

import com.amazon.avod.config.UnknownHostErrorHandler;
import com.amazon.avod.http.terminatorurl.TerminatorUrlMetrics;
import com.amazon.avod.http.terminatorurl.TerminatorUrlRepository;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.util.ReportableInteger;
import com.amazon.avod.metrics.pmet.util.ReportableString;
import com.amazon.avod.metrics.pmet.util.ReportableThrowable;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.amazon.avod.perf.DurationMetric;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.AivUnknownHostException;
import com.amazon.bolthttp.EventListener;
import com.amazon.bolthttp.Request;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ATVMetricEventListener extends MetricEventListener {
    public ATVMetricEventListener(final ServiceNameProvider serviceNameProvider) {
        super(serviceNameProvider);
    }

    @Override
    public void onExecutionCompleteEvent(final EventListener.ExecutionCompleteEvent event, final Request<?> request) {
        super.onExecutionCompleteEvent(event, request);

        final String apiName = mServiceNameProvider.getApiShortName(request);
        final Map<String, List<String>> headers = event.mDownloadStatistics.mUnformattedHeaders;
        // Without response headers, neither the cache timer nor the age timer is reported.
        if (headers == null) {
            return;
        }

        final List<String> xCacheHeaders = headers.get("X-Cache");
        final List<String> xAgeHeaders = headers.get("Age");

        String cacheTimerMetricEmitter = "Unknown";
        String cacheSource = "Other";
        // Only the first `X-Cache` value is examined. An absent or null value is recorded as
        // source `None` with outcome `Miss`.
        if ((xCacheHeaders == null) || (xCacheHeaders.isEmpty()) || (xCacheHeaders.get(0) == null)) {
            cacheSource = "None";
            cacheTimerMetricEmitter = "Miss";
        } else {
            final String xCacheHeader = xCacheHeaders.get(0).toLowerCase(Locale.US);
            // For example, "Hit from cloudfront" is lowercased, contains "cloudfront" and starts
            // with "hit", which gives CloudFront/Hit. A CloudFront value with any other prefix
            // keeps the outcome `Unknown`.
            if (xCacheHeader.contains("cloudfront")) {
                cacheSource = "CloudFront";
                if (xCacheHeader.startsWith("hit")) {
                    cacheTimerMetricEmitter = "Hit";
                } else if (xCacheHeader.startsWith("miss")) {
                    cacheTimerMetricEmitter = "Miss";
                } else if (xCacheHeader.startsWith("refreshhit")) {
                    cacheTimerMetricEmitter = "RefreshHit";
                } else if (xCacheHeader.startsWith("error")) {
                    cacheTimerMetricEmitter = "Error";
                }
            } else {
                 // Other caches are matched by substring, and "hit" is tested first, so a value
                 // containing both words counts as `Hit`. A value containing neither keeps
                 // `Unknown` with source `Other`.
                 if (xCacheHeader.contains("hit")) {
                    cacheTimerMetricEmitter = "Hit";
                } else if (xCacheHeader.contains("miss")) {
                    cacheTimerMetricEmitter = "Miss";
                }
            }
        }

        // For example, API "GetPage" with a CloudFront header yields
        // "GetPage-EdgeCache-CloudFront".
        final String cacheTimerMetricName = String.format(Locale.US, "%s-EdgeCache-%s", apiName, cacheSource);

        // Assemble and record the cache timer metric
        final DurationMetric metric = new DurationMetric(
                cacheTimerMetricName,
                ImmutableList.of(cacheTimerMetricEmitter, "Metric"),
                event.mExecutionDuration);
        Profiler.reportTimerMetric(metric);

        // if the age header is present and interpretable, record it
        if (xAgeHeaders != null && !xAgeHeaders.isEmpty() && (xAgeHeaders.get(0) != null)) {
            // The cache timer has already been reported by this point, so a bad `Age` value only
            // skips the age metric.
            int age;
            try {
                // `parseInt` rejects non-integer text such as "12.5", which is logged and ends the
                // method.
                age = Integer.parseInt(xAgeHeaders.get(0));
            } catch (NumberFormatException e) {
                DLog.warnf("Received malformed age header for %s request: %s", apiName, xAgeHeaders.get(0));
                return;
            }
            final String ageMetricName = String.format(Locale.US, "%s-EdgeCache-%s-Age", apiName, cacheSource);

            // The parsed integer is passed unchanged as the metric's duration.
            final DurationMetric durationMetric = new DurationMetric(
                    ageMetricName,
                    DurationMetric.DEFAULT_TYPE_LIST,
                    age);
            Profiler.reportTimerMetric(durationMetric);
        }
    }


    @Override
    public void onNetworkEvent(EventListener.NetworkEvent event, Request<?> request) {
        super.onNetworkEvent(event, request);
        final Exception exception = event.mException;
        if (exception == null) {
            return;
        }
        // Unknown-host errors are still counted below as well as being sent to the handler.
        if (exception instanceof AivUnknownHostException) {
            UnknownHostErrorHandler.SingletonHolder.INSTANCE.reportUnknownHostException((AivUnknownHostException) exception);
        }

        final MetricParameter exceptionMetricParameter = new ReportableThrowable(exception);
        // Built from the currently selected terminator URL id and the full list of ids, with
        // "Unknown" as the default label.
        final MetricParameter urlIdMetricParameter = new ReportableString(
                TerminatorUrlRepository.INSTANCE.getTerminatorServiceCallUrlId(),
                TerminatorUrlRepository.INSTANCE.getTerminatorServiceCallUrlIds(),
                "Unknown");
        // The device API level is given the bounds 1 and 10000 and the default label "Unknown".
        final MetricParameter apiLevelMetricParameter = new ReportableInteger(
                DeviceProperties.getInstance().getApiLevel(),
                1,
                10000,
                "Unknown");

        // Each type parameter becomes its own list; a null parameter yields an empty list
        final MetricParameter[] typeParameters = {exceptionMetricParameter};
        final ImmutableList.Builder<ImmutableList<MetricParameter>> typeParameterLists = ImmutableList.builder();
        // With the single non-null exception parameter, this produces exactly one one-element
        // list.
        for (final MetricParameter parameter : typeParameters) {
            typeParameterLists.add(parameter == null ? ImmutableList.<MetricParameter>of() : ImmutableList.of(parameter));
        }

        // The counter's parameters are the URL id and API level joined by a colon separator, and
        // its type comes from the exception.
        Profiler.reportCounterWithParameters(
                TerminatorUrlMetrics.NETWORK_EXCEPTION,
                ImmutableList.of(urlIdMetricParameter, Separator.COLON, apiLevelMetricParameter),
                typeParameterLists.build());
    }
}
