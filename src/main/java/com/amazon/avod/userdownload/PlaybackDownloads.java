/*
 * Process-wide entry point that wires the persistent download manager and exposes it, along with
 * the location config and the storage helper. initialize creates one persistence object and one
 * pause-token vendor, shares them between the queue manager and the executor, and hands the
 * persistence and executor to the manager. The latch is started at the beginning of initialize and
 * completed only after the manager is assigned. The location-config and storage-helper getters
 * check the latch first, so they depend on initialize having run. newBuilder goes through the
 * shared instance and the location config, so it needs both the holder to be set and
 * initialization to be finished.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.userdownload.internal.PauseTokenVendor;
import com.amazon.avod.userdownload.internal.PlaybackDownloadDiskPersistence;
import com.amazon.avod.userdownload.internal.PlaybackDownloadExecutor;
import com.amazon.avod.userdownload.internal.PlaybackDownloadLicenseHelper;
import com.amazon.avod.userdownload.internal.PlaybackDownloadManager;
import com.amazon.avod.userdownload.internal.PlaybackDownloadPersistence;
import com.amazon.avod.userdownload.internal.PlaybackDownloadQueueManager;
import com.amazon.avod.userdownload.internal.PlaybackDownloadSharedComponents;
import com.amazon.avod.userdownload.internal.PlaybackDownloadsComponentFactory;
import com.amazon.avod.userdownload.rights.RightsManager;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Implementation of PVDownloadsPlayerShim with the persistent variant of download manager.
 */
public class PlaybackDownloads extends PVDownloadsPlayerShim
{

    /**
     * Created in the constructor, then started and completed inside initialize.
     */
    public final InitializationLatch mInitializationLatch;

    /** Holds the shared instance of PlaybackDownloads. */
    public static class Holder
    {
        /**
         * Volatile, so a write on one thread is seen by readers on other threads without locking;
         * this class only reads it.
         */
        public static volatile PlaybackDownloads sInstance;

        private Holder() {}
    }

    /**
     * Assigned only in initialize and null before that.
     */
    public PlaybackDownloadManager mPlaybackDownloadManager;

    /**
     * Assigned at the start of initialize; the latch-guarded getters read it.
     */
    public PlaybackDownloadSharedComponents mSharedComponents;

    public PlaybackDownloads()
    {
        mInitializationLatch = new InitializationLatch(this);
    }

    /**
     * @return the shared instance, set in {@link Holder} when the player SDK initializes
     */
    public static PlaybackDownloads getInstance()
    {
        return Holder.sInstance;
    }

    /**
     * @return a builder of a new download of the given title, storing under the shared location config
     */
    @Nonnull
    public static PlaybackDownload.Builder newBuilder(@Nonnull final String asin)
    {
        // getInstance returns the holder field directly, so this throws NullPointerException if no
        // instance has been set.
        return new PlaybackDownload.Builder(new PlaybackDownload.DownloadKey(asin), getInstance().getLocationConfig());
    }

    public void initialize(@Nonnull final PlaybackDownloadsComponentFactory playbackDownloadsComponentFactory)
    {
        Preconditions.checkNotNull(playbackDownloadsComponentFactory, "downloadManagerFactory");

        // Starts the latch with a 15-second limit before any wiring takes place; complete() is
        // reached only at the end of this method.
        mInitializationLatch.start(15, TimeUnit.SECONDS);

        mSharedComponents = playbackDownloadsComponentFactory.mSharedComponents;
        // A single persistence instance is shared by the queue manager, the executor and the
        // manager, so all three work on the same stored downloads.
        final PlaybackDownloadPersistence playbackDownloadPersistence =
                new PlaybackDownloadPersistence(playbackDownloadsComponentFactory.mSharedComponents.mStorageHelper,
                        new PlaybackDownloadDiskPersistence());

        final PlaybackDownloadSharedComponents sharedComponents = playbackDownloadsComponentFactory.mSharedComponents;
        // The same vendor instance goes to both the queue manager and the executor.
        final PauseTokenVendor pauseTokenVendor = new PauseTokenVendor();
        final PlaybackDownloadQueueManager queueManager =
                new PlaybackDownloadQueueManager(playbackDownloadPersistence, pauseTokenVendor);

        final PlaybackDownloadExecutor playbackDownloadExecutor =
                new PlaybackDownloadExecutor(playbackDownloadPersistence,
                                             playbackDownloadsComponentFactory.mSharedComponents.mDownloadNotifier,
                                             queueManager,
                                             playbackDownloadsComponentFactory.mSharedComponents.mPlaybackDownloadEventReporter,
                                             playbackDownloadsComponentFactory.mSharedComponents.mLocationConfig,
                                             pauseTokenVendor,
                                             playbackDownloadsComponentFactory.mSharedComponents.mQueueConfig,
                                             playbackDownloadsComponentFactory.mSharedComponents.mStorageHelper,
                                             playbackDownloadsComponentFactory.mContext);

        // The rights manager is obtained here, at initialize time, rather than when the factory is
        // built.
        final RightsManager rightsManager = playbackDownloadsComponentFactory.mRightsManager.get();
        final PlaybackDownloadLicenseHelper.Factory playbackDownloadLicenseHelperFactory = playbackDownloadsComponentFactory.mLicenseHelperFactory;
        final PlaybackDownloadManager downloadManager = new PlaybackDownloadManager(sharedComponents,
                                                                                   playbackDownloadPersistence,
                                                                                   playbackDownloadExecutor,
                                                                                   rightsManager,
                                                                                   playbackDownloadLicenseHelperFactory,
                                                                                   playbackDownloadsComponentFactory.mContext);

        mPlaybackDownloadManager = downloadManager;

        // Reached only if all the wiring above succeeds; an exception earlier in this method
        // leaves the latch started but not completed.
        mInitializationLatch.complete();
    }

    @Override
    public PlaybackDownloadManager getDownloadManager()
    {
        // Not guarded by the latch, so it returns null before initialize has assigned the manager.
        return mPlaybackDownloadManager;
    }

    public PlaybackDownloadLocationConfig getLocationConfig()
    {
        // The latch check comes first because mSharedComponents is null until initialize runs.
        mInitializationLatch.checkInitialized();
        return mSharedComponents.mLocationConfig;
    }

    @Override
    public StorageHelper getStorageHelper() {
        mInitializationLatch.checkInitialized();
        return mSharedComponents.mStorageHelper;
    }

}
