/*
 * Keeps one process-wide adapter whose BatchingService owns all batch state: record encodes each
 * event to JSON and appends it under its PriorityChannelPair, and send takes a whole batch out
 * under the lock, posts it with the mDeviceUtil fields, and restores it on failure. One timer
 * thread calls send for each pipeline; full or urgent batches and flush send on the caller's
 * thread.
 */
package com.amazon.client.metrics.thirdparty;

import android.content.Context;
import android.util.Log;

import com.amazon.client.metrics.Channel;
import com.amazon.client.metrics.Priority;
import com.amazon.client.metrics.thirdparty.batch.creator.PriorityChannelPair;
import com.amazon.client.metrics.thirdparty.configuration.BatchTransmitterType;
import com.amazon.client.metrics.thirdparty.configuration.MetricsBatchPipelineConfiguration;
import com.amazon.client.metrics.thirdparty.configuration.MetricsConfiguration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the metrics service in the app's process: events are kept in one batch per priority and
 * channel pipeline of {@link #sMetricsConfiguration} and sent as JSON to its HTTP endpoint when a
 * batch is full, every transmission period, and at once for urgent pipelines. A batch that fails to
 * send is kept for the next try. Events of a pipeline the configuration lacks are dropped.
 */
public final class GenericMetricsServiceAdapter {
    private static final String TAG = "GenericMetricsService";
    /**
     * Read only by the first getInstance call, so it must be set before then; assigning it later
     * changes nothing, and leaving it null yields an adapter that drops every event.
     */
    public static MetricsConfiguration sMetricsConfiguration;
    public static GenericMetricsServiceAdapter sGenericMetricsServiceAdapter;

    /**
     * The device fields are read at each send, so values set after events are recorded still go
     * out with those events.
     */
    public final DeviceUtil mDeviceUtil = new DeviceUtil();
    public final IMetricsService mBinder;

    private GenericMetricsServiceAdapter(final MetricsConfiguration configuration) {
        mBinder = new BatchingService(configuration);
    }

    /**
     * Synchronized, so concurrent first calls build only one adapter and one timer thread.
     */
    public static synchronized GenericMetricsServiceAdapter getInstance(final Context context) {
        if (sGenericMetricsServiceAdapter == null) {
            sGenericMetricsServiceAdapter = new GenericMetricsServiceAdapter(sMetricsConfiguration);
        }
        return sGenericMetricsServiceAdapter;
    }

    /** What the events of this device are sent with. */
    public static class DeviceUtil {
        public String mDeviceType;
        public String mDeviceSerialNumber;
        public String mPreferredMarketplace;
    }

    private final class BatchingService implements IMetricsService {
        private final MetricsConfiguration mConfiguration;
        /**
         * Pending records per pipeline; mBatchBytes holds the summed JSON text length of the same
         * records. Both maps are guarded by the BatchingService monitor.
         */
        private final Map<PriorityChannelPair, List<JSONObject>> mBatches = new HashMap<>();
        private final Map<PriorityChannelPair, Integer> mBatchBytes = new HashMap<>();

        BatchingService(final MetricsConfiguration configuration) {
            mConfiguration = configuration;
            // With no configuration no timer starts, and record drops everything because no
            // pipeline can be found.
            if (configuration == null) {
                return;
            }
            // One daemon thread serves every pipeline, so timed sends run one at a time and do not
            // keep the JVM from exiting.
            final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
                final Thread thread = new Thread(runnable, TAG);
                thread.setDaemon(true);
                return thread;
            });
            for (Map.Entry<PriorityChannelPair, MetricsBatchPipelineConfiguration> pipeline
                    : configuration.mPipelineConfigurations.entrySet()) {
                final long period = pipeline.getValue().mTransmissionPeriodMillis;
                // The period is both first delay and interval; e.g. 60000 sends that pipeline's
                // batch each minute, the first a minute after construction. A zero or negative
                // period makes scheduleAtFixedRate throw.
                timer.scheduleAtFixedRate(() -> send(pipeline.getKey()), period, period, TimeUnit.MILLISECONDS);
            }
        }

        @Override
        public void record(final Priority priority, final Channel channel, final String program, final String source,
                final long timestamp, final List<DataPointEnvelope> dataPoints) {
            final PriorityChannelPair key = new PriorityChannelPair(priority, channel);
            final MetricsBatchPipelineConfiguration pipeline =
                    mConfiguration == null ? null : mConfiguration.mPipelineConfigurations.get(key);
            if (pipeline == null) {
                Log.w(TAG, "No pipeline for " + priority + "/" + channel + ", dropping " + program + "/" + source);
                return;
            }
            // Encoding happens outside the lock; a JSONException drops only this event.
            final JSONObject record = new JSONObject();
            try {
                final JSONArray points = new JSONArray();
                for (DataPointEnvelope envelope : dataPoints) {
                    final DataPoint point = envelope.dataPoint;
                    points.put(new JSONObject().put("name", point.mName).put("value", point.mValue)
                            .put("samples", point.getSamples()).put("type", point.mType.name()));
                }
                record.put("program", program).put("source", source).put("timestamp", timestamp)
                        .put("dataPoints", points);
            } catch (final JSONException e) {
                Log.w(TAG, "Cannot encode event " + program + "/" + source, e);
                return;
            }
            final boolean full;
            synchronized (this) {
                final List<JSONObject> batch = mBatches.computeIfAbsent(key, k -> new ArrayList<>());
                batch.add(record);
                // Size grows by the record's JSON character count; e.g. with limits of 100 entries
                // and 50000 bytes, the 100th record, or the one that brings the total to 50000,
                // marks the batch full.
                final int bytes = mBatchBytes.getOrDefault(key, 0) + record.toString().length();
                mBatchBytes.put(key, bytes);
                full = batch.size() >= pipeline.mMaxBatchEntries || bytes >= pipeline.mMaxBatchSizeBytes;
            }
            // The send runs on the recording thread after the lock is released; URGENT pipelines
            // send after every record, even a batch of one.
            if (full || pipeline.mTransmitterType == BatchTransmitterType.URGENT) {
                send(key);
            }
        }

        /**
         * Keys are copied under the lock, then each batch is sent on the caller's thread; a batch
         * that fails stays pending, so batches may remain after flush returns.
         */
        @Override
        public void flush() {
            final List<PriorityChannelPair> keys;
            synchronized (this) {
                keys = new ArrayList<>(mBatches.keySet());
            }
            for (PriorityChannelPair key : keys) {
                send(key);
            }
        }

        private void send(final PriorityChannelPair key) {
            final List<JSONObject> batch;
            synchronized (this) {
                // Taking the batch out before the network call lets record start a fresh batch
                // meanwhile, and keeps a timed send and an urgent send from posting the same
                // records twice.
                batch = mBatches.remove(key);
                mBatchBytes.remove(key);
            }
            if (batch == null || batch.isEmpty()) {
                return;
            }
            try {
                // Records travel as a JSON array under records, beside the device fields and the
                // priority and channel names.
                final JSONObject body = new JSONObject()
                        .put("deviceType", mDeviceUtil.mDeviceType)
                        .put("deviceSerialNumber", mDeviceUtil.mDeviceSerialNumber)
                        .put("marketplace", mDeviceUtil.mPreferredMarketplace)
                        .put("priority", key.mPriority.name())
                        .put("channel", key.mChannel.name())
                        .put("records", new JSONArray(batch));
                final HttpURLConnection connection =
                        (HttpURLConnection) mConfiguration.mHttpConfiguration.getUrl().openConnection();
                try {
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // Any status outside 200 to 299 counts as failure; e.g. 204 passes, while 302
                    // and 500 throw.
                    if (connection.getResponseCode() / 100 != 2) {
                        throw new java.io.IOException("HTTP " + connection.getResponseCode());
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (final Exception e) {
                Log.w(TAG, "Sending " + batch.size() + " events failed, keeping them", e);
                synchronized (this) {
                    // Failed records go back at the front, ahead of any recorded during the
                    // attempt, so their order is kept for the next try.
                    mBatches.computeIfAbsent(key, k -> new ArrayList<>()).addAll(0, batch);
                }
            }
        }
    }
}
