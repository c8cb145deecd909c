/*
 * Receives the final Response of a request, stores it, reports an execution-complete event to the
 * request's listeners and then opens a one-count latch, so the stored response is visible to any
 * thread that has waited on that latch.
 */
package com.amazon.bolthttp.internal;

import android.os.SystemClock;

import com.amazon.bolthttp.EventListener;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * A ResponeHandler specialization to support synchronous requests.
 */
public final class SyncResponseHandler<T> implements ResponseHandler<T> {

    public final ExecutionTracker mTracker;
    /**
     * Count of one: the first countDown opens it and later calls have no further effect.
     */
    public final CountDownLatch mLatch;

    /**
     * Volatile and assigned before the latch opens, so a thread returning from mLatch.await()
     * reads the set response.
     */
    public volatile Response<T> mResponse;

    public SyncResponseHandler(final ExecutionTracker tracker) {
        Preconditions.checkNotNull(tracker, "tracker");
        this.mTracker = tracker;
        this.mLatch = new CountDownLatch(1);
    }

    @Override
    public void handleResponse(final Response<T> response) {
        Preconditions.checkNotNull(response, "response");
        this.mResponse = response;

        // Report the completion of the execution to the request's listeners.
        final Request<T> request = response.mRequest;
        final List<EventListener> listenerList = request.mEventListenerList;
        try {
            // With no listeners no event is built, but the finally block still opens the latch.
            if (!listenerList.isEmpty()) {
                final EventListener.ExecutionCompleteEvent.State state = response.hasException()
                        ? EventListener.ExecutionCompleteEvent.State.FAILURE
                        : EventListener.ExecutionCompleteEvent.State.SUCCESS;
                // Elapsed time is measured from the tracker's start on the monotonic clock; a
                // start of 1000 and a now of 1250 gives 250 ms.
                final long elapsedMillis = SystemClock.elapsedRealtime() - this.mTracker.mStartTime;
                final EventListener.ExecutionCompleteEvent event = new EventListener.ExecutionCompleteEvent(state,
                        elapsedMillis, response.mException, response.mDownloadStatistics);
                for (final EventListener listener : listenerList) {
                    listener.onExecutionCompleteEvent(event, request);
                }
            }
        } finally {
            // Counted down last, after all listeners have run. A listener that throws still opens
            // the latch.
            this.mLatch.countDown();
        }
    }

}
