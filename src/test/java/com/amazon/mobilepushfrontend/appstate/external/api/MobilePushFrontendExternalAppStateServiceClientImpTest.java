/*
 * Tests the push-registration client against a MockWebServer. The client is pointed at the server
 * and given a connection factory that adds an Authorization header, then
 * registerApplicationInstall is called with a fully built request. One test reads back the
 * recorded request and its JSON body; the other expects a 500 reply naming DependencyException to
 * surface as that exception. Each reply is enqueued before the call, because the server answers
 * requests in queue order.
 */
package com.amazon.mobilepushfrontend.appstate.external.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.KiangService.ApplicationInformation;
import com.amazon.KiangService.DeviceUniqueID;
import com.amazon.KiangService.PushInformation;
import com.amazon.mobilepushfrontend.DependencyException;
import com.amazon.mobilepushfrontendappstateexternal.RegisterApplicationInstallRequest;

import java.net.HttpURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** Push registration: the request marshalled to JSON, sent over HTTP, and the reply mapped back. */
public class MobilePushFrontendExternalAppStateServiceClientImpTest {
    /**
     * JUnit creates a new test instance for each test method, so every test gets its own server;
     * tearDown shuts it down.
     */
    private final MockWebServer mServer = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    private MobilePushFrontendExternalAppStateServiceClientImp client() {
        final MobilePushFrontendExternalAppStateServiceClientImp client = new MobilePushFrontendExternalAppStateServiceClientImp();
        // url() starts the mock server if needed, and the client's requests then go to it.
        client.setEndpoint(mServer.url("/kiang").toString());
        // The recorded request carries the Authorization header set here, which shows that the
        // client opens its connection through this factory.
        client.setHttpURLConnectionFactory((url, proxy) -> {
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Authorization", "bearer token");
            return connection;
        });
        return client;
    }

    /**
     * Fills only these fields and leaves every other member unset, which the null checks in the
     * test depend on.
     */
    private static RegisterApplicationInstallRequest request() {
        final RegisterApplicationInstallRequest request = new RegisterApplicationInstallRequest();
        request.applicationInformation = new ApplicationInformation();
        request.applicationInformation.applicationIdentifier = "app";
        request.applicationInformation.osIdentifier = "Android";
        request.applicationInformation.deviceUniqueId = new DeviceUniqueID();
        request.applicationInformation.deviceUniqueId.value = "dsn";
        request.applicationInformation.deviceUniqueId.type = "DSN";
        request.pushInformation = new PushInformation();
        request.pushInformation.provider = "GCM";
        request.pushInformation.secret = "push-token";
        return request;
    }

    @Test
    public void registrationIsSentAsJsonAndReturnsTheInstallId() throws Exception {
        mServer.enqueue(new MockResponse().setBody("{\"applicationInstallId\":\"install-1\"}"));

        assertEquals("install-1", client().registerApplicationInstall(request()).applicationInstallId);

        // takeRequest blocks until the server has received a request, here the one the client has
        // just sent.
        final RecordedRequest sent = mServer.takeRequest();
        assertEquals("POST", sent.getMethod());
        assertEquals("bearer token", sent.getHeader("Authorization"));
        // The operation is named in this header as the full service name followed by the
        // operation.
        assertEquals("com.amazon.mobilepushfrontendappstateexternal.MobilePushFrontendExternalAppStateService.RegisterApplicationInstall",
                sent.getHeader("X-Amz-Target"));
        final JSONObject body = new JSONObject(sent.getBody().readUtf8());
        final JSONObject app = body.getJSONObject("applicationInformation");
        assertEquals("app", app.getString("applicationIdentifier"));
        assertEquals("Android", app.getString("osIdentifier"));
        assertEquals("dsn", app.getJSONObject("deviceUniqueId").getString("value"));
        // Unset members and the ones the client never fills go out as explicit nulls.
        for (final String key : new String[] {"applicationVersion", "osVersion", "hardwareIdentifier", "ubid", "associateTag", "appMetaData"}) {
            assertTrue(key, app.isNull(key));
        }
        final JSONObject push = body.getJSONObject("pushInformation");
        assertEquals("GCM", push.getString("provider"));
        assertEquals("push-token", push.getString("secret"));
        // providerKey is never set on PushInformation, so it too must appear as an explicit null.
        assertTrue(push.isNull("providerKey"));
    }

    @Test
    public void errorReplyBecomesTheServiceException() throws Exception {
        // The reply has status 500 and a __type ending in DependencyException; the test expects
        // that exception to be thrown, with its message taken from the body's message field.
        mServer.enqueue(new MockResponse().setResponseCode(500)
                .setBody("{\"__type\":\"com.amazon.kiang#DependencyException\",\"message\":\"down\"}"));
        try {
            client().registerApplicationInstall(request());
            // Reached only if nothing is thrown; an exception of another type escapes the catch
            // and fails the test as an error.
            fail("expected DependencyException");
        } catch (final DependencyException e) {
            assertEquals("down", e.getMessage());
        }
    }
}
