package com.amazon.avod.content.smoothstream.manifest;

import androidx.collection.SparseArrayCompat;

/**
 * This class helps synchronize stream indices between periods.
 */
public class MultiPeriodStreamIndexSynchronizer {

    /**
     * SparseArrayCompat maps int keys without boxing them.
     */
    public final SparseArrayCompat<StreamIndexIdentity> mStreamIndexIdentities = new SparseArrayCompat<>();
}
