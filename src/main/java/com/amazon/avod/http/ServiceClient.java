package com.amazon.avod.http;

import com.amazon.avod.util.InitializationLatch;
import com.amazon.bolthttp.BoltHttpClient;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.amazon.bolthttp.internal.Dispatcher;
import com.amazon.bolthttp.internal.ExecutionTracker;
import com.amazon.bolthttp.internal.Logger;
import com.amazon.bolthttp.internal.SyncResponseHandler;
import com.amazon.bolthttp.internal.command.CheckDuplicateRequests;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

/**
 * Service client to make a service call
 */
public class ServiceClient {
    // The backing instance that is used to make service calls
    public Supplier<BoltHttpClient> mHttpClient;

    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * Make a synchronous service call
     *
     * @param request the {@link Request} to send
     * @return the response from the service
     */
    public <T> Response<T> executeSync(final Request<T> request) {
        // mHttpClient must be set before the first call; a null client throws NullPointerException
        // here.
        final BoltHttpClient client = mHttpClient.get();
        Objects.requireNonNull(client);
        final SyncResponseHandler<T> handler = new SyncResponseHandler<>(ExecutionTracker.start());
        final Dispatcher dispatcher = client.mDispatcher;
        Preconditions.checkNotNull(request, "request");
        Preconditions.checkNotNull(handler, "responseHandler");
        dispatcher.mLogger.log(Logger.Type.DEBUG, "Received %s from thread %s", request,
                Thread.currentThread().getName());
        // Blocks until the handler's latch is counted down. There is no timeout.
        dispatcher.dispatch(new CheckDuplicateRequests<>(request, handler));

        // Wait for the response without giving up on interrupts, restoring the interrupt flag afterwards
        final CountDownLatch latch = handler.mLatch;
        // Interrupts do not abort the wait.
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    latch.await();
                    return handler.mResponse;
                } catch (final InterruptedException e) {
                    // Keep waiting, but remember the interrupt.
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                // Restore the interrupt flag so callers still see the interrupt after the response
                // returns.
                Thread.currentThread().interrupt();
            }
        }
    }

    public static class SingletonHolder {
        /**
         * volatile makes a replaced instance visible to every thread.
         */
        public static volatile ServiceClient sInstance = new ServiceClient();

        private SingletonHolder() {
        }
    }
}
