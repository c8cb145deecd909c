/*
 * Turns a raw HttpResponse into a typed result with the request's handler and decides what
 * follows. On success it reports a SUCCESS handler event and dispatches an InvokeCallback carrying
 * the result. On a checked exception it stores the exception in the shared RequestContext, reports
 * a FAILURE event, and lets the retry policy decide between dispatching a new FetchFromServer with
 * the same StrategyHelper and dispatching a failure InvokeCallback with the exception the policy
 * returns. Runtime exceptions are rethrown unchanged. Events carry the attempt count and the time
 * spent in the handler alone.
 */
package com.amazon.bolthttp.internal.command;

import android.os.SystemClock;

import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.EventListener;
import com.amazon.bolthttp.HttpResponse;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.RequestStrategy;
import com.amazon.bolthttp.Response;
import com.amazon.bolthttp.internal.Affinity.CPUAffinity;
import com.amazon.bolthttp.internal.CPUSharedState;
import com.amazon.bolthttp.internal.Command;
import com.amazon.bolthttp.internal.Logger;
import com.amazon.bolthttp.internal.util.StrategyHelper;
import com.amazon.bolthttp.policy.RequestContext;
import com.google.common.base.Preconditions;

/**
 * Command designed to process a response from a server.
 */
public final class ProcessResponse<T> extends Command<CPUAffinity, CPUSharedState> {

    public final Request<T> mRequest;
    public final StrategyHelper<T> mStrategyHelper;
    /**
     * Taken from the helper; it supplies the attempt count and total elapsed time for events and
     * logs, and receives the last exception.
     */
    public final RequestContext mRequestContext;
    public final RequestStrategy mRequestStrategy;
    public final HttpResponse<T> mHttpResponse;
    public final DownloadStatistics mDownloadStatistics;

    /**
     * Construct a new processResponse command for a provided {@link Request} and {@link HttpResponse}
     */
    public ProcessResponse(
            final Request<T> request,
            final StrategyHelper<T> helper,
            final HttpResponse<T> httpResponse,
            final DownloadStatistics downloadStatistics) {
        super(CPUAffinity.class);

        Preconditions.checkNotNull(request, "request");
        this.mRequest = request;

        Preconditions.checkNotNull(helper, "strategyHelper");
        this.mStrategyHelper = helper;
        this.mRequestContext = helper.mRequestContext;
        this.mRequestStrategy = helper.mRequestStrategy;

        Preconditions.checkNotNull(httpResponse, "httpResponse");
        this.mHttpResponse = httpResponse;

        Preconditions.checkNotNull(downloadStatistics, "downloadStatistics");
        mDownloadStatistics = downloadStatistics;
    }

    @Override
    public void execute() {
        // The request's own handler converts the raw HttpResponse into the typed result.
        final HttpResponse.Handler<T> handler = this.mRequest.mResponseHandler;

        // Now that we have a response, we can now process the request.
        long timeMarker = SystemClock.elapsedRealtime();
        try {
            final T result = handler.process(this.mHttpResponse);

            // Handler time only: with the marker at 5000 and process returning at 5040 the event
            // carries 40 ms.
            reportEvent(EventListener.ResponseHandlerEvent.State.SUCCESS, mRequestContext.getAttemptCount(),
                    SystemClock.elapsedRealtime() - timeMarker, null);

            // The success response has a null exception and keeps the download statistics.
            final Response<T> response = new Response<>(this.mRequest, result, null, mDownloadStatistics);

            // Invoke the callbacks on the overlord thread.
            final InvokeCallback<T> invoke = new InvokeCallback<>(response);

            // Callbacks run through the overlord-affine InvokeCallback, not in this CPU-affine
            // command.
            this.mDispatcher.dispatch(invoke);
        } catch (Exception e) {
            // RuntimeExceptions are rethrown rather than retried.
            if (e instanceof RuntimeException) {
                // Runtime exceptions from the handler, or from listeners during the success
                // report, leave execute here without being recorded, reported or retried.
                throw (RuntimeException)e;
            }

            // Record the exception and figure out if we should retry.
            Preconditions.checkNotNull(e, "exception");
            // Stored before the retry policy is consulted, since shouldRetry and
            // getReturnedException both receive this context.
            this.mRequestContext.mLastException = e;

            this.mLogger.log(Logger.Type.WARN, "ProcessResponse: (%sms, #%s) Caught exception %s for %s",
                    this.mRequestContext.getTotalElapsedTime(), this.mRequestContext.getAttemptCount(),
                    e, this.mRequest.mSimpleLogString);
            reportEvent(EventListener.ResponseHandlerEvent.State.FAILURE,
                    mRequestContext.getAttemptCount(), SystemClock.elapsedRealtime() - timeMarker,e);

            if (this.mRequestStrategy.mRetryPolicy.shouldRetry(this.mRequestContext)) {
                this.mLogger.log(Logger.Type.INFO,"ProcessResponse: Retrying request %s",
                        this.mRequest.mSimpleLogString);
                // Reuses the same StrategyHelper, and with it this RequestContext, so the retry
                // runs with the same context and strategy.
                final FetchFromServer<T> fetch = new FetchFromServer<>(this.mRequest, this.mStrategyHelper);
                this.mDispatcher.dispatch(fetch);
            } else {
                // Fail the request with the exception chosen by the retry policy.
                final Exception returnedException = this.mRequestStrategy.mRetryPolicy.getReturnedException(mRequestContext);
                // A policy that returns null here makes this line throw NullPointerException, and
                // no failure callback is dispatched.
                Preconditions.checkNotNull(returnedException, "RetryPolicy.getReturnedException() == null");
                this.mLogger.log(Logger.Type.WARN, "ProcessResponse: (%sms, #%s) Aborting request due to %s for %s",
                        this.mRequestContext.getTotalElapsedTime(), this.mRequestContext.getAttemptCount(),
                        returnedException, this.mRequest);
                // Wraps the chosen exception in a BoltException tagged RESPONSE_HANDLER; the
                // resulting Response has a null result.
                final InvokeCallback<T> handleFailure = InvokeCallback.onFailure(this.mRequest,
                        BoltException.Component.RESPONSE_HANDLER, returnedException, this.mDownloadStatistics);
                this.mDispatcher.dispatch(handleFailure);
            }
        }
    }

    @Override
    public String getTraceName() {
        return String.format("%s:%s", ProcessResponse.class.getSimpleName(), this.mRequest.mUrl.getPath());
    }

    /**
     * Reports the outcome of the response handler to the request's event listeners.
     */
    public final void reportEvent(final EventListener.ResponseHandlerEvent.State state, final int attemptCount,
                                  final long elapsedMillis, final Exception exception) {
        // No event is built when the request has no listeners.
        if (mRequest.mEventListenerList.isEmpty()) {
            return;
        }

        Preconditions.checkNotNull(state, "state");

        final EventListener.ResponseHandlerEvent event = new EventListener.ResponseHandlerEvent(
                state, attemptCount, elapsedMillis,exception);

        // Report to client driven callbacks
        mRequest.mEventListenerList.forEach(c ->  c.onResponseHandlerEvent(event, mRequest));
    }

    @Override
    public String toString() {
        return String.format("Command[class=%s, %s]",
                ProcessResponse.class.getSimpleName(), this.mRequest.mSimpleLogString);
    }
}
