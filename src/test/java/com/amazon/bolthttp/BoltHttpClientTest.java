/*
 * Each call to execute builds one request to a MockWebServer, dispatches it through the client's
 * dispatcher and blocks on the latch of a SyncResponseHandler until the response or failure lands
 * there. Every enqueued 503 costs one attempt, so the server's request count shows how many
 * attempts the retry policy allowed. The second test calls the handler directly to show that a
 * listener throwing on completion does not keep that latch closed.
 */
package com.amazon.bolthttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.avod.http.PlaybackAuthHttpInterceptor;
import com.amazon.avod.http.PlaybackAuthProvider;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.bolthttp.internal.ExecutionTracker;
import com.amazon.bolthttp.internal.SyncResponseHandler;
import com.amazon.bolthttp.internal.command.CheckDuplicateRequests;
import com.amazon.bolthttp.policy.RetryLimitException;
import com.amazon.bolthttp.policy.impl.ConstantBackoffPolicy;
import com.amazon.bolthttp.policy.impl.SimpleRetryPolicy;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests through the client's command pipeline against a local server, retried by the request policy. */
@RunWith(RobolectricTestRunner.class)
public class BoltHttpClientTest {
    private final MockWebServer mServer = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    /**
     * Builds the request with the retry policy and auth interceptor below, dispatches it and
     * waits; the returned Response holds either the body decoded as UTF-8 or the failure.
     */
    private Response<String> execute(final BoltHttpClient client) throws Exception {
        // The handler fails a 503 with a checked exception, which the request retry policy decides on.
        final Request.Builder<String> builder = new Request.Builder<String>()
                .setUrl(mServer.url("/config").url())
                .setHeader("User-Agent", "test")
                .setRequestStrategy(RequestStrategy.builder()
                        .setRetryPolicy(new SimpleRetryPolicy(3, 10_000, ImmutableSet.of(IOException.class)))
                        .setBackoffPolicy(new ConstantBackoffPolicy(0))
                        .build())
                .setResponseHandler(response -> {
                    if (response.getResponseCode() == 503) {
                        throw new IOException("unavailable");
                    }
                    return new String(response.mBody, StandardCharsets.UTF_8);
                });
        // Each attempt gets the auth headers of the session and its retry count.
        builder.mHttpInterceptor = new PlaybackAuthHttpInterceptor(new PlaybackAuthProvider() {
            @Override
            public Map<String, String> getHeaders(final Map<String, String> sessionContext) {
                // The value is looked up in the session context handed to the interceptor together
                // with this provider, here "s1".
                return ImmutableMap.of("x-auth", sessionContext.get("session"));
            }

            @Override
            public TokenKey getTokenKeyForCurrentUser() {
                return null;
            }
        }, ImmutableMap.of("session", "s1"));
        final Request<String> request = builder.build();
        final SyncResponseHandler<String> handler = new SyncResponseHandler<>(ExecutionTracker.start());
        client.mDispatcher.dispatch(new CheckDuplicateRequests<>(request, handler));
        // Waits at most 10 s; a false result fails the test instead of hanging it.
        assertTrue(handler.mLatch.await(10, TimeUnit.SECONDS));
        return handler.mResponse;
    }

    @Test
    public void requestIsRetriedUntilItSucceedsOrThePolicyGivesUp() throws Exception {
        final BoltConfig.Builder config = new BoltConfig.Builder();
        // The lambda ignores the threading type and gives every one a single-thread pool, so
        // attempts run one after another on one worker.
        config.mThreadingModel = type -> new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new PriorityBlockingQueue<>());
        final BoltHttpClient client = new BoltHttpClient(new BoltConfig(config));

        mServer.enqueue(new MockResponse().setResponseCode(503));
        mServer.enqueue(new MockResponse().setResponseCode(503));
        // Two 503s and then a 200 with body "ok": the first two attempts fail and the third
        // succeeds, so the server sees three requests.
        mServer.enqueue(new MockResponse().setBody("ok"));
        final Response<String> success = execute(client);
        assertEquals("ok", success.mValue);
        assertEquals(3, mServer.getRequestCount());
        assertEquals("test", mServer.takeRequest().getHeader("User-Agent"));
        mServer.takeRequest();
        final RecordedRequest third = mServer.takeRequest();
        // The third attempt comes after two retries, so its retry-count header is "2".
        assertEquals("2", third.getHeader("x-retry-count"));
        assertEquals("s1", third.getHeader("x-auth"));

        // Three more 503s for the second call: every attempt fails and the policy gives up,
        // leaving the request count at 3 + 3 = 6.
        for (int i = 0; i < 3; i++) {
            mServer.enqueue(new MockResponse().setResponseCode(503));
        }
        final Response<String> failure = execute(client);
        assertTrue(failure.hasException());
        // The failure is wrapped; its cause is the RetryLimitException that ended the retries.
        assertTrue(failure.mException.getCause() instanceof RetryLimitException);
        assertEquals(6, mServer.getRequestCount());
    }

    /** A listener that throws on the completion event still releases the caller waiting for the response. */
    @Test
    public void throwingListenerStillReleasesTheWaitingCaller() throws Exception {
        final Request.Builder<String> builder = new Request.Builder<String>()
                .setUrl(mServer.url("/config").url())
                .setResponseHandler(response -> "ok");
        builder.mEventListenerList.add(new EventListener() {
            @Override
            public void onExecutionCompleteEvent(final ExecutionCompleteEvent event, final Request<?> request) {
                throw new IllegalStateException("listener failed");
            }
        });
        final Request<String> request = builder.build();
        final SyncResponseHandler<String> handler = new SyncResponseHandler<>(ExecutionTracker.start());
        try {
            // Called on the test thread, so the listener's exception can surface here; catching it
            // lets the test go on to check the latch either way.
            handler.handleResponse(new Response<>(request, "ok", null,
                    new DownloadStatistics.DownloadStatisticsBuilder().build()));
        } catch (final IllegalStateException expected) {
            // The listener's failure still reaches the thread that delivered the response.
        }
        // A count of 0 means the latch was released even though the listener threw.
        assertEquals(0, handler.mLatch.getCount());
    }
}
