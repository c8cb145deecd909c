/*
 * Turns the HTTP client's per-request lifecycle callbacks into metrics sent through Profiler.
 * Every callback first asks the service name provider for a short name for the request; a null or
 * empty name logs the URL and drops the event, so nothing is reported for it. Metric names are
 * that short name plus a fixed suffix, and most carry a Success or Failure tag, with the attempt
 * number added for network and parser events. The static suffix map, checked against the
 * connection-state enum when the class loads, is what the connection-event handler looks up per
 * state.
 */
package com.amazon.avod.http;

import com.amazon.avod.perf.DurationMetric;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.ErrorCodeUtils;
import com.amazon.avod.util.Preconditions2;
import com.amazon.bolthttp.EventListener;
import com.amazon.bolthttp.Request;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * {@link EventListener} that reports metrics based on bolthttp events. This uses a
 * ServiceNameProvider to map a given Request to a service name.
 */
public class MetricEventListener extends EventListener {

    /**
     * The only per-instance state; it is read on every callback, and its null or empty answers
     * decide whether an event is reported at all.
     */
    public final ServiceNameProvider mServiceNameProvider;

    /**
     * The suffix is appended to the service name, so a request named "Svc" in state
     * DNS_LOOKUP_ONLY reports under "Svc-NetworkConn-DnsLookup".
     */
    public static final ImmutableMap<NetworkConnectionEvent.State, String>
            NETWORK_CONNECTION_STATE_TO_METRIC_SUFFIX_MAP = ImmutableMap.of(
            NetworkConnectionEvent.State.DNS_LOOKUP_ONLY, "-NetworkConn-DnsLookup",
            NetworkConnectionEvent.State.CONNECTION_SETUP_ONLY, "-NetworkConn-ConnectionSetup",
            NetworkConnectionEvent.State.REQUEST_SEND_ONLY, "-NetworkConn-RequestSend",
            NetworkConnectionEvent.State.RESPONSE_FIRST_BYTE, "-NetworkConn-ResponseFirstByte",
            NetworkConnectionEvent.State.RESPONSE_LAST_BYTE, "-NetworkConn-ResponseLastByte");

    static {
        // Every connection state must have a metric suffix
        Preconditions2.checkFullKeyMapping(NetworkConnectionEvent.State.class,
                NETWORK_CONNECTION_STATE_TO_METRIC_SUFFIX_MAP);
    }

    /**
     * A null provider fails here at construction instead of on the first callback.
     */
    public MetricEventListener(ServiceNameProvider serviceNameProvider) {
        mServiceNameProvider = Preconditions.checkNotNull(serviceNameProvider, "serviceNameProvider");
    }

    @Override
    public void onExecutionCompleteEvent(final ExecutionCompleteEvent executionCompleteEvent,
            final Request<?> request) {
        // This name guard is repeated in every callback, so a request the provider cannot name
        // produces only the warning and no metrics.
        final String serviceName = mServiceNameProvider.getApiShortName(request);
        if ((serviceName == null) || (serviceName.isEmpty())) {
            DLog.warnf("Unable to parse api name for: %s", request.mUrl);
            return;
        }

        // Only the SUCCESS state counts as success; every other completion state is tagged
        // Failure.
        final String durationMetricName = serviceName + "-Execution";
        final ExecutionCompleteEvent.State eventState = executionCompleteEvent.mState;
        final boolean successful = eventState == ExecutionCompleteEvent.State.SUCCESS;
        Profiler.reportTimerMetric(new DurationMetric(
                durationMetricName,
                ImmutableList.of(successful ? "Success" : "Failure"),
                executionCompleteEvent.mExecutionDuration));

        // The byte count of the download statistics goes through the timer-metric path, so the
        // reported value is bytes, not milliseconds.
        final String responseSizeMetricName = serviceName + "-ResponseSizeBytes";
        final boolean isSuccessful = executionCompleteEvent.mState == ExecutionCompleteEvent.State.SUCCESS;
        final long downloadSize = executionCompleteEvent.mDownloadStatistics.mBytesProcessed;
        Profiler.reportTimerMetric(new DurationMetric(
                responseSizeMetricName,
                ImmutableList.of(isSuccessful ? "Success" : "Failure"),
                downloadSize));
    }

    /**
     * Counts one request per execution start, with no success tag, since the outcome is not known
     * yet.
     */
    @Override
    public void onExecutionStart(final Request<?> request) {
        final String serviceName = mServiceNameProvider.getApiShortName(request);
        if ((serviceName == null) || (serviceName.isEmpty())) {
            DLog.warnf("Unable to parse api name for: %s", request.mUrl);
            return;
        }
        final String requestMetricName = serviceName + "-RequestMade";
        Profiler.reportCounterMetric(new SimpleCounterMetric(requestMetricName));
    }

    @Override
    public void onNetworkConnectionEvent(final NetworkConnectionEvent networkConnectionEvent,
            final Request<?> request) {

        final String serviceName = mServiceNameProvider.getApiShortName(request);
        if ((serviceName == null) || (serviceName.isEmpty())) {
            DLog.warnf("Unable to parse api name for: %s", request.mUrl);
            return;
        }

        // A request-size metric is added only for the send phase, and only when the event carries
        // a byte count; the timing metric below is still reported for every state, including this
        // one.
        if (networkConnectionEvent.mState == NetworkConnectionEvent.State.REQUEST_SEND_ONLY
                && networkConnectionEvent.mByteCount != null) {
            Profiler.reportTimerMetric(new DurationMetric(
                    serviceName + "-RequestSizeBytes",
                    ImmutableList.of("Metric"),
                    networkConnectionEvent.mByteCount));
        }

        // Assumes every state is a key in the suffix map, which the static block checks when the
        // class loads; the value is the time spent on this connection attempt.
        Profiler.reportTimerMetric(new DurationMetric(
                serviceName + NETWORK_CONNECTION_STATE_TO_METRIC_SUFFIX_MAP.get(networkConnectionEvent.mState),
                ImmutableList.of("Metric"),
                networkConnectionEvent.mAttemptDurationMillis));
    }

    @Override
    public void onNetworkEvent(final NetworkEvent networkEvent, final Request<?> request) {
        final String serviceName = mServiceNameProvider.getApiShortName(request);
        if ((serviceName == null) || (serviceName.isEmpty())) {
            DLog.warnf("Unable to parse api name for: %s", request.mUrl);
            return;
        }
        final String networkMetricName = serviceName + "-NetworkCall";
        final NetworkEvent.State eventState = networkEvent.mState;
        final boolean successful = eventState == NetworkEvent.State.SUCCESS;
        // The attempt tag joins the outcome and the attempt count, so a failed second attempt is
        // tagged "FailureAttempt-2" next to "Failure".
        final String attemptInfo = (successful ? "SuccessAttempt-" : "FailureAttempt-")
                + Integer.toString(networkEvent.getAttemptCount());
        Profiler.reportTimerMetric(new DurationMetric(
                networkMetricName,
                ImmutableList.of(successful ? "Success" : "Failure", attemptInfo),
                networkEvent.mAttemptDuration));

        // Each non-successful network attempt also adds one to an exception counter, tagged with
        // the reportable string taken from the event's exception, so failures can be grouped by
        // cause.
        if (eventState != NetworkEvent.State.SUCCESS) {
            final String exceptionMetricName = serviceName + "-NetworkExceptions";
            final String exceptionMetricString =
                    ErrorCodeUtils.extractReportableMetric(networkEvent.mException);
            Profiler.reportCounterMetric(new SimpleCounterMetric(
                    exceptionMetricName,
                    ImmutableList.of(exceptionMetricString),
                    1L));
        }
    }

    /**
     * Mirrors the network-event handler for response parsing: it times each parse attempt with
     * outcome and attempt tags, and counts failures by exception.
     */
    @Override
    public void onResponseHandlerEvent(final ResponseHandlerEvent responseHandlerEvent,
            final Request<?> request) {
        final String serviceName = mServiceNameProvider.getApiShortName(request);
        if ((serviceName == null) || (serviceName.isEmpty())) {
            DLog.warnf("Unable to parse api name for: %s", request.mUrl);
            return;
        }

        final String parserMetricName = serviceName + "-Parser";
        final ResponseHandlerEvent.State eventState = responseHandlerEvent.mState;
        final boolean successful = eventState == ResponseHandlerEvent.State.SUCCESS;
        final String attemptInfo = (successful ? "SuccessAttempt-" : "FailureAttempt-")
                + Integer.toString(responseHandlerEvent.getAttemptCount());
        Profiler.reportTimerMetric(new DurationMetric(
                parserMetricName,
                ImmutableList.of(successful ? "Success" : "Failure", attemptInfo),
                responseHandlerEvent.mAttemptDuration));

        // A parse failure adds 1 to the "-ParserExceptions" counter, kept apart from the network
        // exception counter.
        if (eventState != ResponseHandlerEvent.State.SUCCESS) {
            final String parserErrorMetricName = serviceName + "-ParserExceptions";
            final String exceptionMetricString =
                    ErrorCodeUtils.extractReportableMetric(responseHandlerEvent.mException);
            Profiler.reportCounterMetric(new SimpleCounterMetric(
                    parserErrorMetricName,
                    ImmutableList.of(exceptionMetricString),
                    1L));
        }
    }

    /**
     * An implementation returns null or an empty string to make the listener skip all metrics for
     * that request.
     */
    public interface ServiceNameProvider {
        String getApiShortName(Request<?> request);
    }
}
