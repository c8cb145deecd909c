/*
 * Sends metric events through the device metrics pipeline to a local HTTP server and checks that a
 * failed batch is kept. The server records each request body and answers with a status the test
 * can change. One high-priority pipeline with an urgent transmitter points at the server, so each
 * recorded event is sent at once. The first send fails with 500. The second, with 200, must carry
 * both events.
 */
package com.amazon.artnative.dcmmetricscollector;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.amazon.artnative.metrics.Event;
import com.amazon.artnative.metrics.Priority;
import com.amazon.client.metrics.Channel;
import com.amazon.client.metrics.thirdparty.GenericMetricsServiceAdapter;
import com.amazon.client.metrics.thirdparty.batch.creator.PriorityChannelPair;
import com.amazon.client.metrics.thirdparty.configuration.BatchQueueType;
import com.amazon.client.metrics.thirdparty.configuration.BatchTransmitterType;
import com.amazon.client.metrics.thirdparty.configuration.MetricsBatchPipelineConfiguration;
import com.amazon.client.metrics.thirdparty.configuration.MetricsConfiguration;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** JS metric events reach the device metrics pipeline and are sent; a failed batch is kept. */
@RunWith(RobolectricTestRunner.class)
public class DCMCollectorTest {
    @Test
    public void urgentEventsAreSentAndAFailedBatchIsKept() throws Exception {
        final List<String> bodies = new ArrayList<>();
        // A one-element array so the handler lambda can see the status changed later.
        final int[] status = {500};
        // Port 0 lets the system choose a free port, which is read back below.
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            bodies.add(body.toString(StandardCharsets.UTF_8.name()));
            // A length of -1 sends headers only, with no response body.
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        server.start();
        try {
            final URL local = new URL("http", "localhost", server.getAddress().getPort(), "/metrics");
            // The static configuration is assigned before the adapter instance is obtained. Its
            // URL supplier returns the local server, and its only pipeline is HIGH priority on the
            // anonymous channel.
            GenericMetricsServiceAdapter.sMetricsConfiguration = new MetricsConfiguration(null, null, () -> local,
                    Collections.singletonMap(new PriorityChannelPair(com.amazon.client.metrics.Priority.HIGH,
                            Channel.ANONYMOUS), new MetricsBatchPipelineConfiguration(BatchQueueType.VOLATILE, "HIGH",
                            1000L, 500L, 100, 65536, 1048576L, 65536, 86400000L, 86400000L, 3600000L,
                            BatchTransmitterType.URGENT)));
            final Context context = RuntimeEnvironment.getApplication();
            GenericMetricsServiceAdapter.getInstance(context);
            final DCMCollector collector = new DCMCollector(context, true, "deviceType1", "device1");

            final Event event = new Event("playbackStart", "player", "OPERATIONAL");
            event.priority = Priority.HIGH;
            event.addCounter("starts", 1);
            collector.recordEvent(event);
            // The 500 answer still counts as one request body received.
            assertEquals(1, bodies.size());

            status[0] = 200;
            collector.recordEvent(event);
            assertEquals(2, bodies.size());
            final JSONObject batch = new JSONObject(bodies.get(1));
            assertEquals("deviceType1", batch.getString("deviceType"));
            final JSONArray records = batch.getJSONArray("records");
            // Two records prove that the batch refused with 500 was kept and sent again with the
            // new event.
            assertEquals(2, records.length());
            // The event's second constructor argument becomes the program and its first becomes
            // the source.
            assertEquals("player", records.getJSONObject(0).getString("program"));
            assertEquals("playbackStart", records.getJSONObject(0).getString("source"));
        } finally {
            // Stops the server even when an assertion fails, with no wait for open exchanges.
            server.stop(0);
        }
    }
}
