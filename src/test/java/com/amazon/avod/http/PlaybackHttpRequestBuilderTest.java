/*
 * Builds a playback HTTP request with the real request builder and singleton configs inside a
 * Robolectric application. The session manager and the location coordinator are both marked
 * initialized, and no mock location is set. The test checks that the URL path survives the build
 * and that no latitude header is added. The request is only built, never sent.
 */
package com.amazon.avod.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.amazon.avod.config.HttpClientConfig;
import com.amazon.avod.config.ServiceDebugConfig;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.location.LocationCoordinator;
import com.amazon.avod.perf.MetricsDebugger;
import com.amazon.avod.playback.core.AndroidDeviceIdentity;
import com.amazon.avod.playback.core.PlayerApplicationComponents;
import com.amazon.avod.session.NoopSessionRetriever;
import com.amazon.avod.session.ServiceSessionManager;
import com.amazon.avod.session.SessionConfig;
import com.amazon.bolthttp.Request;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackHttpRequestBuilderTest {
    /** With the location coordinator running and no mock location, a playback request is built without location headers. */
    @Test
    public void buildsWithRunningLocationCoordinatorAndNoMockLocation() throws Exception {
        // Device properties are set up from the test application, with device and type names,
        // before the singletons below are used.
        new PlayerApplicationComponents.InitializeDeviceProperties(new PlayerApplicationComponents.InitParams(
                (Application) RuntimeEnvironment.getApplication(), "device", "type")).initialize();
        final ServiceSessionManager sessions =
                new ServiceSessionManager(new NoopSessionRetriever(), SessionConfig.SingletonHolder.INSTANCE);
        // Starting and then completing the latch marks the session manager as initialized without
        // any real session retrieval.
        sessions.mInitializationLatch.start(30, TimeUnit.SECONDS);
        sessions.mInitializationLatch.complete();
        final LocationCoordinator location = new LocationCoordinator();
        // The location coordinator's latch is handled the same way, so the coordinator counts as
        // running while holding no location.
        location.mInitializationLatch.start(30, TimeUnit.SECONDS);
        location.mInitializationLatch.complete();
        final PlaybackHttpRequestBuilder<String> builder = new PlaybackHttpRequestBuilder<>(
                new HttpRequestBuilder<>(HttpRequestConfig.SingletonHolder.INSTANCE, MetricsDebugger.SingletonHolder.sInstance),
                AndroidDeviceIdentity.SingletonHolder.INSTANCE, HttpRequestConfig.SingletonHolder.INSTANCE,
                HttpClientConfig.SingletonHolder.INSTANCE, PlaybackHttpRequestBuilder.URL_SERVICE_NAME_PROVIDER,
                sessions, location, new PlaybackAuthProvider() {
                    // The auth provider returns the session context itself as headers and gives no
                    // token key.
                    @Override
                    public Map<String, String> getHeaders(final Map<String, String> sessionContext) {
                        return sessionContext;
                    }

                    @Override
                    public TokenKey getTokenKeyForCurrentUser() {
                        return null;
                    }
                }, "atv-ext", ServiceDebugConfig.SingletonHolder.INSTANCE);
        builder.setUrlPath("/cdp/usage/v3/GetAppStartupConfig");
        // The parser decodes the response bytes as UTF-8 and is set on the inner builder before
        // build.
        builder.mHttpRequestBuilder.setResponseParser((request, headers, bytes) -> new String(bytes, StandardCharsets.UTF_8));

        final Request<String> request = builder.build();
        assertEquals("/cdp/usage/v3/GetAppStartupConfig", request.mUrl.getPath());
        // With no mock location, no latitude header is expected.
        assertNull(request.mHeaders.get("x-atv-latitude"));
    }
}
