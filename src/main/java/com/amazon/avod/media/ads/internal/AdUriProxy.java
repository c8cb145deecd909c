/*
 * Groups the two download caches used for one ad session: a session-scoped UriProxy and a
 * PersistentUriProxy. Both are built from the same download service, file system and executor,
 * with the ad preload timeout and auxiliary-required priority. The persistent cache gets a nonzero
 * size only when neither the player-side cache nor SSAI is enabled. contains() checks the session
 * cache first, and checks the persistent one only when prime pre-roll caching is on. cleanup() may
 * trim the persistent cache, cleans up the session cache and, when the player cache is enabled,
 * drops its pending work by replacing its executor; the inner listener turns download outcomes
 * into QOS events tagged with a consumption id.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.downloadservice.DownloadListener;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.storage.DiskStorage;
import com.amazon.avod.media.framework.uriproxy.EnhancedURI;
import com.amazon.avod.media.framework.uriproxy.PersistentUriProxy;
import com.amazon.avod.media.framework.uriproxy.UriProxy;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.android.AndroidVideoPlayerV2Config;
import com.amazon.avod.playback.event.playback.AdAcquisitionDownloadedEvent;
import com.amazon.avod.playback.event.playback.AdAcquisitionErroredEvent;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

/**
 * Ad session-scoped UriProxy
 */
public class AdUriProxy {

    /**
     * Read once from the AdsConfig singleton; cleanup() and contains() consult its prime pre-roll
     * flag on every call.
     */
    public final AdsConfig mConfig;
    public final UriProxy mSessionUriProxy;
    public final PersistentUriProxy mPersistentUriProxy;
    /**
     * Used by AdUriProxyDownloadListener to post acquisition events; the constructor rejects null.
     */
    public QOSCommunicationService mQOSCommunicationService;
    public final AndroidVideoPlayerV2Cache mAndroidVideoPlayerV2Cache;
    /**
     * Captured once at construction, so a later config change does not alter persistent cache
     * sizing or cleanup for this instance.
     */
    public final boolean mIsAndroidVideoPlayerV2CacheEnabled;

    public AdUriProxy(final DownloadService aDownloadService,
                      final FileSystem aFileSystem,
                      final ExecutorService aExecutorService,
                      final QOSCommunicationService aQosCommunicationService,
                      final AndroidVideoPlayerV2Cache aAndroidVideoPlayerV2Cache) {
        // The session cache lives on disk under the name "adSessionCache", and its downloads time
        // out after the configured ad preload timeout in nanoseconds.
        mSessionUriProxy = new UriProxy(aDownloadService,
                aFileSystem,
                aExecutorService,
                "adSessionCache",
                new DiskStorage(),
                AdsConfig.getInstance().mAdPreloadDownloadTimeout.getValue().mTimeNanoSeconds,
                PriorityTier.AUXILIARY_REQUIRED);
        mIsAndroidVideoPlayerV2CacheEnabled = AndroidVideoPlayerV2Config.INSTANCE.isAndroidVideoPlayerV2CacheEnabled();

        long persistentDownloadTimeoutNanoseconds
                = AdsConfig.getInstance().mAdPreloadDownloadTimeout.getValue().mTimeNanoSeconds;
        // Size is 0 when the player-side cache or SSAI is on, whatever mAdCacheMaxSizeBytes says;
        // for example, player cache enabled gives 0 bytes. Only when both are off does the
        // configured maximum apply.
        long persistentCacheSizeBytes = (!mIsAndroidVideoPlayerV2CacheEnabled && !AdsConfig.getInstance().isSSAIEnabled())
                ? AdsConfig.getInstance().mAdCacheMaxSizeBytes.getValue().longValue()
                : 0;
        mPersistentUriProxy = new PersistentUriProxy(aDownloadService,
                aFileSystem,
                aExecutorService,
                "adPersistentCache",
                persistentDownloadTimeoutNanoseconds,
                persistentCacheSizeBytes,
                PriorityTier.AUXILIARY_REQUIRED);
        mConfig = AdsConfig.getInstance();

        // The null checks run after both proxies are built, so a null argument fails only after
        // that work is done.
        this.mQOSCommunicationService = Preconditions.checkNotNull(aQosCommunicationService, "qosCommunicationService");
        this.mAndroidVideoPlayerV2Cache = Preconditions.checkNotNull(aAndroidVideoPlayerV2Cache, "exoPlayerCache");
    }

    /**
     * Clean up any download and persistent UriProxy components if needed
     */
    public void cleanup() {
        // Trimming is considered only when prime pre-roll caching is on; otherwise the persistent
        // cache is left to grow.
        if (mConfig.getPrimePreRollCacheEnabled()) {
            // Trim the persistent cache once it grows past its size limit
            if (mPersistentUriProxy.mDownloadedItems.mTotalSizeInBytes > mPersistentUriProxy.mMaxSizeBytes) {
                // TrimTask is an inner class of the persistent proxy, so it is bound to that
                // instance and runs on that proxy's executor, not on the caller's thread.
                mPersistentUriProxy.mExecutorService.execute(mPersistentUriProxy.new TrimTask());
            }
        }
        // Session cleanup runs on every call, regardless of config flags.
        mSessionUriProxy.cleanup();
        if (mIsAndroidVideoPlayerV2CacheEnabled) {
            // Cancel pending cache requests by replacing the executor
            synchronized (mAndroidVideoPlayerV2Cache) {
                if (!mAndroidVideoPlayerV2Cache.mIsInitialized) {
                    DLog.warnf("AndroidVideoPlayerV2Cache cannot call cancelPendingRequests() before initialize, returning early");
                } else {
                    // shutdownNow() interrupts running tasks and discards queued ones;
                    // createExecutor() then installs a fresh pool so later requests can still be
                    // scheduled.
                    mAndroidVideoPlayerV2Cache.mExecutor.shutdownNow();
                    mAndroidVideoPlayerV2Cache.createExecutor();
                }
            }
        }
    }

    /**
     * Check the existence of a EnhancedURI in both session and persistent cache
     * @param aUri
     * @return True if the EnhancedURI exists in either the session or persistent cache
     */
    public boolean contains(final EnhancedURI aUri) {
        // Short-circuits: the persistent cache is queried only on a session miss with prime
        // pre-roll caching enabled.
        return mSessionUriProxy.contains(aUri)
                || (mConfig.getPrimePreRollCacheEnabled() && mPersistentUriProxy.contains(aUri));
    }

    /**
     * Reports ad download outcomes to the QOS event transport; progress and cancel callbacks are
     * ignored. As an inner class it uses the enclosing proxy's mQOSCommunicationService.
     */
    public class AdUriProxyDownloadListener implements DownloadListener {
        /**
         * Attached to every posted event so it can be matched to the consumption it belongs to.
         */
        public final String mConsumptionId;

        public AdUriProxyDownloadListener(final String aConsumptionId) {
            mConsumptionId = aConsumptionId;
        }

        @Override
        public void onFailure(final DownloadRequest aRequest, final Exception aException,
                final DownloadStatistics aDownloadStatistics) {
            // Posts an errored event carrying the request URL, the exception and the download
            // statistics.
            mQOSCommunicationService.getEventTransport().postEvent(
                    new AdAcquisitionErroredEvent(aRequest.getUrl(), aException, aDownloadStatistics, mConsumptionId));
        }

        @Override
        public void onDownloadProgress(final DownloadRequest aRequest, final DownloadStatistics aDownloadStatistics,
                final long aBytesTransferredThisIteration) {
        }

        @Override
        public void onCancel(final DownloadRequest aRequest) {

        }

        @Override
        public void onSuccess(final DownloadRequest aRequest, final DownloadStatistics aDownloadStatistics) {
            // Posts a downloaded event carrying the request URL and statistics.
            mQOSCommunicationService.getEventTransport().postEvent(
                    new AdAcquisitionDownloadedEvent(aRequest.getUrl(), aDownloadStatistics, mConsumptionId));
        }
    }
}
