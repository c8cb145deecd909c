/*
 * Immutable pipeline settings, each constructor argument stored as given with no range or null
 * checks. GenericMetricsServiceAdapter reads the entry and size limits, the transmission period
 * and the transmitter type.
 */
package com.amazon.client.metrics.thirdparty.configuration;

/**
 * One batch pipeline: a batch is sent once it is older than the open time or holds the maximum
 * entries or bytes; batches are sent every transmission period (at once for urgent pipelines) and
 * dropped after the expiry time or when the queue is full.
 */
public class MetricsBatchPipelineConfiguration {
    public final BatchQueueType mQueueType;
    public final String mId;
    public final long mMaxBatchOpenTimeMillis;
    public final long mCheckBatchOpenTimeMillis;
    /**
     * A batch counts as full once it holds this many records; e.g. 1 makes every record send at
     * once.
     */
    public final int mMaxBatchEntries;
    /**
     * Compared with the summed length of the records' JSON text, so the limit is reached when the
     * total meets or passes it.
     */
    public final int mMaxBatchSizeBytes;
    public final long mMaxQueueSizeBytes;
    public final int mMaxQueueEntries;
    public final long mExpiryTimeMillis;
    public final long mPurgePeriodMillis;
    /**
     * Used as both initial delay and interval of a fixed-rate timer task; it must be positive, or
     * the adapter's constructor throws.
     */
    public final long mTransmissionPeriodMillis;
    public final BatchTransmitterType mTransmitterType;

    public MetricsBatchPipelineConfiguration(final BatchQueueType queueType, final String id,
            final long maxBatchOpenTimeMillis, final long checkBatchOpenTimeMillis, final int maxBatchEntries,
            final int maxBatchSizeBytes, final long maxQueueSizeBytes, final int maxQueueEntries,
            final long expiryTimeMillis, final long purgePeriodMillis, final long transmissionPeriodMillis,
            final BatchTransmitterType transmitterType) {
        mQueueType = queueType;
        mId = id;
        mMaxBatchOpenTimeMillis = maxBatchOpenTimeMillis;
        mCheckBatchOpenTimeMillis = checkBatchOpenTimeMillis;
        mMaxBatchEntries = maxBatchEntries;
        mMaxBatchSizeBytes = maxBatchSizeBytes;
        mMaxQueueSizeBytes = maxQueueSizeBytes;
        mMaxQueueEntries = maxQueueEntries;
        mExpiryTimeMillis = expiryTimeMillis;
        mPurgePeriodMillis = purgePeriodMillis;
        mTransmissionPeriodMillis = transmissionPeriodMillis;
        mTransmitterType = transmitterType;
    }
}
