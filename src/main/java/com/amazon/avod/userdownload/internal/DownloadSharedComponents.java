/*
 * Builds the download collaborators that the other download code shares, so each of them receives
 * the same instances. The constructor null-checks the four injected dependencies and then creates
 * the rest in dependency order. The availability cache comes before DownloadSharing,
 * DownloadSharing before the notifier, and the queue config, connection manager and app UID
 * manager before the event reporter, which is last and gets its own background executor.
 */
package com.amazon.avod.userdownload.internal;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.media.download.internal.DownloadQueueConfig;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.userdownload.DownloadLocationConfig;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.google.common.base.Preconditions;

import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.Nonnull;

/*
 * Holds the components shared by the download code.
 */
public class DownloadSharedComponents {
    public final MediaSystemSharedDependencies mMediaSystemSharedDependencies;
    public final NetworkConnectionManager mConnectionManager;
    public final StorageHelper mStorageHelper;
    public final AppUidManager mAppUidManager;
    public final UserDownloadAvailabilityCache mAvailabilityCache;
    public final DownloadSharing mDownloadSharing;
    public final DownloadQueueConfig mQueueConfig;
    public final DownloadLocationConfig mLocationConfig;
    public final UserDownloadEventReporter mEventReporter;
    public final UserDownloadNotifier mDownloadNotifier;

    public DownloadSharedComponents(@Nonnull final MediaSystemSharedDependencies mediaSystemSharedDependencies,
                                    @Nonnull final NetworkConnectionManager connectionManager,
                                    @Nonnull final ServiceClient serviceClient,
                                    @Nonnull final StorageHelper storageHelper) {
        mMediaSystemSharedDependencies = Preconditions.checkNotNull(mediaSystemSharedDependencies, "mediaSystemSharedDependencies");
        mConnectionManager = Preconditions.checkNotNull(connectionManager, "connectionManager");
        Preconditions.checkNotNull(serviceClient, "serviceClient");
        mStorageHelper = Preconditions.checkNotNull(storageHelper, "storageHelper");

        // Created here rather than injected; the app UID manager and queue config are both passed
        // to the event reporter below, so they must exist before it is built.
        mAppUidManager = new AppUidManager();
        mAvailabilityCache = new UserDownloadAvailabilityCache();
        // DownloadSharing and DownloadLocationConfig receive the same StorageHelper and shared
        // dependencies that are stored in this object.
        mDownloadSharing = new DownloadSharing(mAvailabilityCache, mMediaSystemSharedDependencies, mStorageHelper);
        mQueueConfig = new DownloadQueueConfig();
        mLocationConfig = new DownloadLocationConfig(mStorageHelper, mMediaSystemSharedDependencies);
        mDownloadNotifier = new UserDownloadNotifier(mDownloadSharing);

        // Each instance of this class builds a new executor for the event reporter, set to a fixed
        // pool size of one with core thread expiry allowed.
        final ExecutorBuilder executorBuilder =
                ExecutorBuilder.newBuilderFor(UserDownloadEventReporter.class);
        executorBuilder.withFixedThreadPoolSize(1);
        executorBuilder.allowCoreThreadExpiry();

        final ThreadPoolExecutor backgroundExecutor = executorBuilder.build();

        mEventReporter = new UserDownloadEventReporter(
                mAppUidManager,
                mMediaSystemSharedDependencies,
                mQueueConfig ,
                mConnectionManager,
                backgroundExecutor);
    }
}
