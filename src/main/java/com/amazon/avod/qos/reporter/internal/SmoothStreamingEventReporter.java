/*
 * Collects per-fragment download statistics during smooth streaming playback and feeds them to two
 * places: the session-wide aggregates in the shared ReporterContext and a local batch held in
 * parallel lists. Each reportFragment call appends one entry to every list. When the count reaches
 * the configured batch size, uploadBatch may send the lists as one SmoothStream event, chosen at
 * random by the upload probability, and then clears them. Buffer fullness and max buffer size
 * arrive through separate setter calls and are stamped onto each following fragment.
 * reportSessionEnd flushes any partial batch and reports the lowest bitrate seen.
 */
package com.amazon.avod.qos.reporter.internal;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.qos.internal.SummaryStats;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.model.internal.PrimitiveSessionContext;
import com.amazon.avod.qos.model.internal.ReporterContext;
import com.amazon.avod.qos.reporter.SmoothStreamingReporter;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class SmoothStreamingEventReporter extends EventReporterBase implements SmoothStreamingReporter {

    /**
     * The six lists below are parallel: index i in each describes the same fragment, and
     * uploadBatch clears them together.
     */
    public final List<Integer> mBitrates = new LinkedList<Integer>();
    public final List<Long> mDownloadTimes = new LinkedList<Long>();
    public final List<Long> mBufferFullnesses = new LinkedList<Long>();
    public final List<Long> mMaxBufferSizes = new LinkedList<Long>();
    public final List<Integer> mFragments = new LinkedList<Integer>();
    public final List<Integer> mBandwidths = new LinkedList<Integer>();
    @Nonnull
    public final MediaSystemSharedContext mContext;

    /**
     * Holds the last value passed to setMaxBufferFullnessMillis, and 0 until that is first called.
     */
    public long mMaxBufferFullnessMillis;
    /**
     * Starts at Integer.MAX_VALUE to mark that no fragment has been reported yet. Neither
     * uploadBatch nor reportSessionEnd resets it.
     */
    public int mMinBitrateKbps = Integer.MAX_VALUE;

    public final Joiner mJoiner = Joiner.on(',');
    /**
     * Number of fragments in the current batch; it always equals the size of each list above.
     */
    public int mFragmentCount = 0;
    public final int mBatchSize;
    /**
     * Percent chance that a batch is uploaded, compared against a random draw from 0 to 99.
     */
    public final int mReportingProbability;
    public long mBufferFullnessMillis = 0;
    public final Random mRandom;

    /**
     * @param qosConfig {@link QoSConfig}
     * @param qosMetricEventSender The {@link QoSMetricEventSender} for all events of this type.
     * @param appContext The application context.
     */
    public SmoothStreamingEventReporter(
            @Nonnull final QoSConfig qosConfig,
            @Nonnull final QoSMetricEventSender qosMetricEventSender,
            @Nonnull final MediaSystemSharedContext appContext) {
        super(qosMetricEventSender);
        mBatchSize = qosConfig.getFragmentBatchSize();
        mReportingProbability = qosConfig.getFragmentBatchUploadProbability();
        mRandom = new Random();
        this.mContext = Preconditions.checkNotNull(appContext, "appContext");
    }

    @Override
    public void reportBufferFullnessInNanos(final long bufferFullness) {
        // The conversion truncates, so 1,999,999 ns becomes 1 ms. The value is recorded with each
        // later fragment until it is replaced.
        mBufferFullnessMillis = TimeUnit.NANOSECONDS.toMillis(bufferFullness);
    }

    @Override
    public void reportFragment(@Nonnegative final int index,
                               @Nonnegative final int bandwidthKbps,
                               @Nonnegative final int bitrateKbps,
                               @Nonnegative final long fragmentSizeBytes,
                               @Nonnegative final long fragmentDownloadTimeNanos,
                               @Nonnull final TimeSpan timeSpan,
                               @Nullable final String extraInfo) {

        final ReporterContext reporterContext = mReporterContext;
        // Both buffer values are read once, so the session stats get the values that were current
        // when the call began.
        final long bufferFullnessMillis = mBufferFullnessMillis;
        final long maxBufferFullnessMillis = mMaxBufferFullnessMillis;
        synchronized (reporterContext.mMutex) {
            // Memory is sampled once per fragment, so the session averages are weighted by
            // fragment count rather than by time.
            reporterContext.mJavaHeapSessionAverageMb.addSample(
                    reporterContext.mDeviceResources.getCurrentApplicationMemoryUsageInMB());
            reporterContext.mNativeMemorySessionAverageMb.addSample(
                    DataUnit.BYTES.toMegaBytes(reporterContext.mDeviceResources.getNativeHeapUsedSizeInBytes()));
            final PrimitiveSessionContext sessionContext = reporterContext.mPrimitiveSessionContext;
            final SummaryStats bandwidthStats = sessionContext.mBandwidth;
            // Widened to long and then to double for SummaryStats, so 2500 kbps is recorded as
            // 2500.0.
            final double bandwidth = (long) bandwidthKbps;
            bandwidthStats.append(bandwidth);
            sessionContext.mBandwidthWindow.append(bandwidth);
            sessionContext.mBitrate.append((long) bitrateKbps);
            sessionContext.mBufferFullness.append(bufferFullnessMillis);
            sessionContext.mDownloadTime.append(fragmentDownloadTimeNanos);
            sessionContext.mMaxBuffer.append(maxBufferFullnessMillis);
            // Bytes accumulate over the whole session and are never reset in this class.
            sessionContext.mBytesStreamed += fragmentSizeBytes;
        }

        mBitrates.add(bitrateKbps);
        mDownloadTimes.add(fragmentDownloadTimeNanos);
        mBufferFullnesses.add(mBufferFullnessMillis);
        mMaxBufferSizes.add(mMaxBufferFullnessMillis);
        mBandwidths.add(bandwidthKbps);
        mFragments.add(index);

        mMinBitrateKbps = Math.min(mMinBitrateKbps, bitrateKbps);

        // Uses exact equality. With batch size 5, the fifth fragment triggers the upload and
        // uploadBatch resets the count to 0. A batch size below 1 never matches, so those
        // fragments wait for reportSessionEnd.
        if (++mFragmentCount == mBatchSize) {
            final NetworkConnectionManager networkConnectionManager = NetworkConnectionManager.SingletonHolder.sInstance;
            // The RSSI is reported as -1 when no connection manager instance exists.
            final int wifiRssi = networkConnectionManager != null
                    ? networkConnectionManager.getSignalStrengthRssi() : -1;
            final int cellSignalStrengthDb = mContext.getCellSignalStrength();

            String enrichedExtraInfo = null;
            try {
                // extraInfo must be JSON object text. The two signal fields are added to it and
                // overwrite any keys with the same names.
                final JSONObject json = extraInfo == null ? new JSONObject() : new JSONObject(extraInfo);
                json.put("wifiRssi", wifiRssi);
                json.put("cellSignalStrengthDb", cellSignalStrengthDb);
                enrichedExtraInfo = json.toString();
            } catch (final JSONException e) {
                // If parsing fails, the enriched info stays null, and the batch is still uploaded
                // with an empty note.
                DLog.warnf(e.getMessage());
            }
            uploadBatch(timeSpan, enrichedExtraInfo);
        }
    }

    @Override
    public void reportSessionEnd(final TimeSpan played) {
        // Flushes a partial batch, for example 3 fragments with batch size 5, under the same
        // probability draw as a full one.
        if (mFragmentCount != 0) {
            uploadBatch(played, null);
        }

        // Sent only if at least one fragment was reported at some point in this reporter's
        // lifetime.
        if (mMinBitrateKbps != Integer.MAX_VALUE) {
            final MetricsBuilder metrics = getMetricsBuilder();
            metrics.eventSubtype = "LowestVideoBitrateDelivered";
            metrics.note = String.valueOf(mMinBitrateKbps);
            sendMetric(QOSEventName.Information.name(), metrics, false);
        }
    }

    @Override
    public void setMaxBufferFullnessMillis(final long maxBufferTimeMillis) {
        mMaxBufferFullnessMillis = maxBufferTimeMillis;
    }

    /**
     * Sends the collected fragment batch as a SmoothStream metric with the configured probability,
     * then clears the batch.
     *
     * @param spanDelay Time used to compute the milliseconds streamed.
     * @param extraInfo Extra information to include as metrics note.
     */
    public final void uploadBatch(final TimeSpan spanDelay, final String extraInfo) {
        final int draw = mRandom.nextInt(100);
        // With probability 25, draws 0 to 24 send and draws 25 to 99 skip, so 25 batches in 100
        // are sent. A probability of 100 or more always sends, and 0 or less never does.
        if (mReportingProbability > draw) {
            final MetricsBuilder metrics = getMetricsBuilder();
            // Each list is joined in arrival order with commas, so bitrates 300, 450 and 600
            // become "300,450,600".
            metrics.bitrateConsumption = mJoiner.join(mBitrates);
            metrics.bufferFullnesses = mJoiner.join(mBufferFullnesses);
            metrics.downloadTimes = mJoiner.join(mDownloadTimes);
            metrics.fragments = mJoiner.join(mFragments);
            metrics.fragmentBandwidths = mJoiner.join(mBandwidths);
            metrics.maxBufferSizes = mJoiner.join(mMaxBufferSizes);
            metrics.millisecondsStreamed = mReporterContext.getPlayedDuration(spanDelay);
            // Null or empty extra info becomes an empty note.
            metrics.note = Strings.isNullOrEmpty(extraInfo) ? "" : extraInfo;

            sendMetric(QOSEventName.SmoothStream.name(), metrics, false);
        }

        // Clearing happens whether or not the batch was sent, so a skipped batch is discarded
        // rather than carried into the next one.
        mFragmentCount = 0;
        mBitrates.clear();
        mDownloadTimes.clear();
        mBufferFullnesses.clear();
        mMaxBufferSizes.clear();
        mFragments.clear();
        mBandwidths.clear();
    }

}
