/*
 * Records two events through a NexusEventRecorder, then drives EventsUploader against a local
 * HttpServer that every marketplace URL is pointed at. The server gunzips each body, keeps it with
 * a summary of the method and headers, and answers with whatever status the test put in mStatus
 * before that upload. A 500 answer leaves the records to be sent again, a 200 answer clears them,
 * and a third upload then has nothing to send.
 */
package com.amazon.client.metrics.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.amazon.client.metrics.nexus.utils.TestUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import com.amazon.imdb.tv.mobile.app.PlatformApplication;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/** Events recorded are written to the ring of files and uploaded as gzip JSON. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlatformApplication.class) // the app's Nexus run context reads the started app
public class NexusUploadTest {
    private HttpServer mServer;
    private final List<String> mBodies = new ArrayList<>();
    private final List<String> mHeaders = new ArrayList<>();
    /**
     * Status the server answers with, set before each sendEvents call.
     */
    private int mStatus;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reads back.
        mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        mServer.createContext("/", exchange -> {
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The body is gunzipped before it is kept, so a body that is not gzip makes the
            // handler throw instead of recording it.
            try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
                in.transferTo(body);
            }
            mBodies.add(body.toString(StandardCharsets.UTF_8.name()));
            // Kept as method, Content-Encoding and x-marketplace separated by spaces, for example
            // "POST gzip" followed by the marketplace value.
            mHeaders.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Encoding")
                    + " " + exchange.getRequestHeaders().getFirst("x-marketplace"));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(mStatus, -1);
            exchange.close();
        });
        mServer.start();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    @Test
    public void recordedEventsAreUploadedAsGzipJson() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final NexusEventRecorder recorder = NexusEventRecorder.get(RecorderConfig.newBuilder(context, "test-producer").build());
        for (String name : new String[] {"first", "second"}) {
            final JSONObject event = recorder.getBasicNexusEvent("test.schema.1");
            event.put("name", name);
            recorder.record(event, MetadataType.CUSTOMER_LINKABLE);
        }
        final RecordsCountProvider counts = recorder.mRecordsCountProviderFactory.create("test-producer");
        // Waits at most 100 × 50 ms = 5 s for the count to reach 2, one per recorded event, since
        // it can lag behind record.
        for (int i = 0; i < 100 && counts.getNumberOfAckMessages() < 2; i++) {
            Thread.sleep(50);
        }
        final URL local = new URL("http", "localhost", mServer.getAddress().getPort(), "/1/events/test");
        // The anonymous EndpointConfiguration returns the local URL for any marketplace id, so
        // every upload reaches this server.
        final EventsUploader uploader = new EventsUploader(context, recorder.mEventStorageFactory, new DefaultRunContext(),
                new UploadConfiguration(), new EndpointConfiguration(EndpointTypeProvider.EndpointType.PROD, new TestUtils(context)) {
                    @Override
                    public URL getUrlForMarketplaceId(String marketplaceId) {
                        return local;
                    }
                }, recorder.mRecordsCountProviderFactory);

        // A server error keeps the file for the next upload.
        mStatus = 500;
        uploader.sendEvents("test-producer", false, EventsUploader.UploadType.FORCED_UPLOAD, null);
        // The server still received the body even though it answered 500.
        assertEquals(1, mBodies.size());
        assertEquals(2, counts.getNumberOfAckMessages());

        mStatus = 200;
        uploader.sendEvents("test-producer", false, EventsUploader.UploadType.FORCED_UPLOAD, null);
        assertEquals(2, mBodies.size());
        // Index 1 is the second, successful upload.
        assertEquals("POST gzip ATVPDKIKX0DER", mHeaders.get(1));
        final JSONArray events = new JSONObject(mBodies.get(1)).getJSONArray("events");
        assertEquals(2, events.length());
        // Events keep the order they were recorded in, each with its own fields under "data" and
        // its schema id at the top level.
        assertEquals("second", events.getJSONObject(1).getJSONObject("data").getString("name"));
        assertEquals("test.schema.1", events.getJSONObject(0).getString("schemaId"));
        // The 200 answer brings the count down to 0.
        assertEquals(0, counts.getNumberOfAckMessages());

        uploader.sendEvents("test-producer", false, EventsUploader.UploadType.FORCED_UPLOAD, null);
        // With nothing left, the third upload sends no request.
        assertEquals(2, mBodies.size());
    }
}
