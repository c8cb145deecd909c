/*
 * Checks how ListenableFutureWrappingObservableFuture turns the outcome of a wrapped Guava future
 * into ObservableFutureCallback calls. A non-null value goes to onSuccess, a null value to
 * onFailure with NULL_RESULT, and an exception to onFailure with UNEXPECTED_EXCEPTION. Each case
 * has its own SettableFuture and callback, registered before the future completes.
 */
package com.amazon.video.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.video.sdk.ListenableFutureWrappingObservableFuture.ObservableFutureFailureErrorCode;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ListenableFutureWrappingObservableFutureTest {

    /**
     * Records results and failure codes in separate lists, so each case can check both that the
     * right callback ran and that the other one did not.
     */
    private static final class RecordingCallback extends ObservableFutureCallback {
        final List<Object> mResults = new ArrayList<>();
        final List<FailureErrorCode> mFailures = new ArrayList<>();

        @Override
        public void onSuccess(final Object result) {
            mResults.add(result);
        }

        @Override
        public void onFailure(final Throwable t, final FailureErrorCode errorCode) {
            mFailures.add(errorCode);
        }
    }

    private static RecordingCallback observe(final ListenableFutureWrappingObservableFuture future) {
        final RecordingCallback callback = new RecordingCallback();
        // directExecutor runs the callback on the thread that completes the future, so the lists
        // are already filled when set or setException returns and the asserts need no waiting.
        future.addListener(callback, MoreExecutors.directExecutor());
        return callback;
    }

    @Test
    public void reportsTheOutcomeThroughTheCallback() {
        final SettableFuture<Object> done = SettableFuture.create();
        final RecordingCallback success = observe(new ListenableFutureWrappingObservableFuture(done));
        done.set("sdk");
        assertEquals(List.of("sdk"), success.mResults);
        assertTrue(success.mFailures.isEmpty());

        final SettableFuture<Object> empty = SettableFuture.create();
        final RecordingCallback nullResult = observe(new ListenableFutureWrappingObservableFuture(empty));
        empty.set(null);
        assertTrue(nullResult.mResults.isEmpty());
        assertEquals(List.of(ObservableFutureFailureErrorCode.NULL_RESULT), nullResult.mFailures);

        final SettableFuture<Object> failed = SettableFuture.create();
        final RecordingCallback thrown = observe(new ListenableFutureWrappingObservableFuture(failed));
        failed.setException(new IllegalStateException("init failed"));
        assertEquals(List.of(ObservableFutureFailureErrorCode.UNEXPECTED_EXCEPTION), thrown.mFailures);
    }
}
