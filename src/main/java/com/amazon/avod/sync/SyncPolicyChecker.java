package com.amazon.avod.sync;

import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A class that encapsulates the state used for sync policies.
 */
public class SyncPolicyChecker {

    /**
     * Shared state that can be read and swapped without locking. It starts at ALL.
     */
    private final AtomicReference<SyncComponent.SyncPriority> mSyncPriorityAtomicReference;

    private final SyncServiceConfig mSyncServiceConfig;
    private final ApplicationVisibilityTracker mApplicationVisibilityTracker;

    /**
     * Both singletons must already exist. checkNotNull throws NullPointerException otherwise, so
     * this constructor must not run before they are set up.
     */
    public SyncPolicyChecker() {
        // Cache application level objects
        final SyncServiceConfig syncServiceConfig = SyncServiceConfig.SingletonHolder.INSTANCE;
        final ApplicationVisibilityTracker applicationVisibilityTracker = ApplicationVisibilityTracker.Holder.sInstance;

        // Create the sync priority atomic reference with the all priority
        mSyncPriorityAtomicReference = new AtomicReference<>(SyncComponent.SyncPriority.ALL);

        mSyncServiceConfig = Preconditions.checkNotNull(syncServiceConfig, "syncServiceConfig");
        mApplicationVisibilityTracker = Preconditions.checkNotNull(applicationVisibilityTracker, "applicationVisibilityTracker");
    }
}
