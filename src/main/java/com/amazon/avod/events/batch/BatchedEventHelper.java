package com.amazon.avod.events.batch;

import java.util.Objects;

/**
 * Helper holding the configuration for batched events.
 */
public class BatchedEventHelper {
    /* Fields */
    /** Holds configuration values for batched events */
    public final BatchedEventConfig mBatchedEventConfig;


    /**
     * Creates a new batched event helper.
     *
     * @param batchedEventConfig Tracks all the configuration values for this instance.
     */
    public BatchedEventHelper(final BatchedEventConfig batchedEventConfig) {
        // Fails fast with a NullPointerException so the public final config field is never null
        // for readers.
        Objects.requireNonNull(batchedEventConfig);

        mBatchedEventConfig = batchedEventConfig;
    }
}
