/*
 * Checks a call that fails once under a policy that retries on any exception and never on a
 * result. With a zero delay the call must run again straight away and return the second attempt's
 * result.
 */
package com.amazon.avod.media.framework.retry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** Retries of a failing call. */
public class RetriableCallTest {
    @Test
    public void aZeroDelayRetriesAtOnce() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        final Callable<String> callable = () -> {
            if (calls.incrementAndGet() == 1) {
                throw new IOException("first try fails");
            }
            return "done";
        };
        final RetryPolicy<String> retryPolicy = new RetryPolicy<String>() {
            @Override
            public boolean shouldRetryOnException(final Exception exception) {
                return true;
            }

            @Override
            public boolean shouldRetryWithResult(final String result) {
                return false;
            }
        };
        // The trailing 0 is the zero delay under test; 2 leaves room for the one retry needed.
        final RetriableCall<String> retriableCall = new RetriableCall<>(callable, retryPolicy, 2, null, 0);
        final AtomicReference<String> result = new AtomicReference<>();
        // The call runs on its own thread, so a wait that never ends shows up as a live thread
        // instead of a hung test.
        final Thread caller = new Thread(() -> {
            try {
                result.set(retriableCall.call());
            } catch (final Exception e) {
                throw new RuntimeException(e);
            }
        });
        // As a daemon, a thread that is still waiting cannot keep the JVM alive after the test.
        caller.setDaemon(true);
        caller.start();
        // After up to 5 s the thread must have finished, with two calls made and the result of the
        // second kept.
        caller.join(5000);

        assertFalse("the call still waits before its second try", caller.isAlive());
        assertEquals("done", result.get());
        assertEquals(2, calls.get());
    }
}
