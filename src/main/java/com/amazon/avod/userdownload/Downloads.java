/*
 * Builds and wires the download subsystem once, as a lazily created singleton. The constructor
 * creates the shared components from other singletons, then the ReadyNow facilitator from parts of
 * them, then the user download manager, and finally a sync manager. The manager receives a method
 * reference to newDownloadManagerFactory. Each factory it obtains that way is built from the
 * shared components, the rights manager singleton and the facilitator.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.readynow.ReadyNowDownloadRetryConfig;
import com.amazon.avod.readynow.ReadyNowFacilitator;
import com.amazon.avod.userdownload.internal.DownloadManagerFactory;
import com.amazon.avod.userdownload.internal.DownloadSharedComponents;
import com.amazon.avod.userdownload.internal.migration.MigrationStorageHelper;
import com.amazon.avod.userdownload.rights.RightsManager;
import com.amazon.avod.userdownload.sync.DownloadSyncManager;

import javax.annotation.Nonnull;

/**
 * This is the primary entry point for any client that needs access to downloads.
 */
public class Downloads {
    public final DownloadSharedComponents mSharedComponents;
    public final ReadyNowFacilitator mReadyNowFacilitator;
    public final UserDownloadManager mDownloadManager;
    
    public static class Holder {
        /**
         * Assigned in the static initializer, which the JVM runs on first use of Holder, so the
         * instance is created lazily and once per class loader. A profiler trace surrounds its
         * construction.
         */
        public static volatile Downloads sInstance;
    
        static {
            final TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.INFO, "Downloads:CreateSingleton");
            sInstance = new Downloads();
            Profiler.endTrace(trace);
        }
    }
    
    public Downloads() {

        // Must be built first, because every later step in this constructor reads fields from the
        // shared components.
        mSharedComponents = new DownloadSharedComponents(
                MediaSystemSharedDependencies.SingletonHolder.sInstance,
                NetworkConnectionManager.getInstance(),
                ServiceClient.SingletonHolder.sInstance,
                MigrationStorageHelper.getInstance());

        mReadyNowFacilitator = new ReadyNowFacilitator(new ReadyNowDownloadRetryConfig(),
                mSharedComponents.mQueueConfig,
                mSharedComponents.mAppUidManager, 
                mSharedComponents.mMediaSystemSharedDependencies,
                mSharedComponents.mEventReporter);

        // Factory creation is deferred through this::newDownloadManagerFactory. That method reads
        // mSharedComponents and mReadyNowFacilitator, both assigned above.
        mDownloadManager = new UserDownloadManager(this::newDownloadManagerFactory,
                mSharedComponents.mEventReporter, mSharedComponents.mDownloadNotifier);
        
        // The sync manager is not kept in a field; it only receives the shared components and the
        // download manager.
        new DownloadSyncManager(mSharedComponents, mDownloadManager);
    }
    
    @Nonnull
    public DownloadManagerFactory newDownloadManagerFactory() {
        // QueuedInSessionNotificationManager is passed as a method reference to getInstance rather
        // than as an instance.
        return new DownloadManagerFactory(mSharedComponents,
                RightsManager.SingletonHolder.INSTANCE, mReadyNowFacilitator,
                QueuedInSessionNotificationManager::getInstance);
    }
}
