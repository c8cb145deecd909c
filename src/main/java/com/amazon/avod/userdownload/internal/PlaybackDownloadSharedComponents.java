/*
 * Builds and holds the download parts that other code shares. The constructor null-checks and
 * keeps the caller's media dependencies, connection manager and storage helper. It then creates a
 * queue config, a location config tied to the storage helper, a notifier, and an event reporter
 * that runs on its own one-thread executor. All fields are final and set once, so every holder of
 * this object sees the same instances.
 */
package com.amazon.avod.userdownload.internal;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.media.download.internal.PlaybackDownloadQueueConfig;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.userdownload.PlaybackDownloadEventReporter;
import com.amazon.avod.userdownload.PlaybackDownloadLocationConfig;
import com.google.common.base.Preconditions;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * This is mostly just a convenience holder class to make passing common instances around
 * the PlaybackDownload / MediaSystem packages easier.
 */
public class PlaybackDownloadSharedComponents {
    public final MediaSystemSharedDependencies mMediaSystemSharedDependencies;

    public final NetworkConnectionManager mConnectionManager;

    public final StorageHelper mStorageHelper;

    public final PlaybackDownloadEventReporter mPlaybackDownloadEventReporter;

    public final PlaybackDownloadQueueConfig mQueueConfig;

    public final PlaybackDownloadLocationConfig mLocationConfig;

    public final PlaybackDownloadNotifier mDownloadNotifier;

    public PlaybackDownloadSharedComponents(
            final MediaSystemSharedDependencies mediaSystemSharedDependencies, 
            final NetworkConnectionManager connectionManager, 
            final ServiceClient serviceClient,
            final StorageHelper storageHelper) {
        this.mMediaSystemSharedDependencies = Preconditions.checkNotNull(
                mediaSystemSharedDependencies, "mediaSystemSharedDependencies");
        
        this.mConnectionManager = Preconditions.checkNotNull(
                connectionManager, "connectionManager");
        
        // The service client is checked for null here but is not kept in any field.
        Preconditions.checkNotNull(serviceClient, "serviceClient");

        this.mStorageHelper = Preconditions.checkNotNull(
                storageHelper, "storageHelper");

        this.mQueueConfig = new PlaybackDownloadQueueConfig();
        // This must come after mStorageHelper is assigned, because it reads the field rather than
        // the constructor argument.
        this.mLocationConfig = new PlaybackDownloadLocationConfig(this.mStorageHelper);
        this.mDownloadNotifier = new PlaybackDownloadNotifier();

        // The event reporter gets its own executor with at most one thread, so its tasks run one
        // after another. The builder is told to let that core thread expire when it is idle.
        final ExecutorBuilder executorBuilder = ExecutorBuilder.newBuilderFor(PlaybackDownloadEventReporter.class);
        executorBuilder.withFixedThreadPoolSize(1);
        executorBuilder.allowCoreThreadExpiry();
        final ThreadPoolExecutor executor = executorBuilder.build();
            
        // This is built last, because it reads mQueueConfig and mConnectionManager, and both must
        // already be set.
        this.mPlaybackDownloadEventReporter = new PlaybackDownloadEventReporter(
                mQueueConfig,
                mConnectionManager,
                executor);
    }
}
