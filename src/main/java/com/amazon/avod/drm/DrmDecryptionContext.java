/*
 * Acquires and releases decryption for one protected title, wrapping the shared BaseDrmSystem.
 * initialize prepares playback and, for downloads, consumes the offline right; shutdown undoes
 * playback and clears the initialized flag. repairDecryptionInitializationFailure handles only a
 * missing PlayReady license while a data connection exists: it shuts down if needed, reacquires
 * the license and restores the earlier initialized state. Several dependencies come from
 * process-wide singletons rather than from the constructor.
 */
package com.amazon.avod.drm;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.drm.event.DefaultLicenseAcquisitionEventReporter;
import com.amazon.avod.identity.IdentityShim;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.userdownload.PVDownloadManagerPlayerShim;
import com.amazon.avod.userdownload.PVDownloadPlayerShim;
import com.amazon.avod.userdownload.PVDownloadsPlayerShim;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

/**
 * Handles acquiring and releasing DRM licenses for protected content.
 */
public class DrmDecryptionContext implements DecryptionContext {
    public final BaseDrmSystem mBaseDrmSystem;
    public final ConsumptionType mConsumptionType;
    public final VideoSpecification mVideoSpecification;
    public final NetworkConnectionManager mNetworkConnectionManager;
    public final String mEncryptionHeader;
    public final IdentityShim mIdentity;
    public final PVDownloadManagerPlayerShim mUserDownloadManager;
    public final String mOfflineKeyId;
    public final boolean mIsDash;
    public final DrmScheme mDrmScheme;
    public final RendererSchemeType mRendererSchemeType;
    public final ContentSession mContentSession;

    /**
     * True only between a successful initialize and the next shutdown; repair uses it to decide
     * whether to tear down and rebuild.
     */
    public boolean mIsInitialized = false;

    public DrmDecryptionContext(final BaseDrmSystem baseDrmSystem,
                                final ConsumptionType consumptionType,
                                final VideoSpecification videoSpecification,
                                final String encryptionHeader,
                                final String offlineKeyId,
                                final boolean isDash,
                                final DrmScheme drmScheme,
                                final RendererSchemeType rendererSchemeType,
                                final ContentSession contentSession) {
        mBaseDrmSystem = Preconditions.checkNotNull(baseDrmSystem, "baseDrmSystem");
        mConsumptionType = Preconditions.checkNotNull(consumptionType, "consumptionType");
        mVideoSpecification = Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        // Taken from a singleton holder, so the context fails to construct if that holder is not
        // yet set.
        mNetworkConnectionManager = Preconditions.checkNotNull(
                NetworkConnectionManager.SingletonHolder.sInstance,
                "networkConnectionManager");
        mEncryptionHeader = Preconditions.checkNotNull(encryptionHeader, "encryptionHeader");
        mIdentity = Preconditions.checkNotNull(
                MediaSystemSharedDependencies.SingletonHolder.sInstance.getIdentityShim(),
                "identity");
        mUserDownloadManager = Preconditions.checkNotNull(
                PVDownloadsPlayerShim.Holder.sInstance.getPlayerDownloadManagerProxy(),
                "userDownloadManager");
        // offlineKeyId and contentSession are not checked and may be null; contentSession is
        // checked for null where it is used.
        mOfflineKeyId = offlineKeyId;
        mIsDash = isDash;
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
        mRendererSchemeType = Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");
        mContentSession = contentSession;
    }

    @Override
    public void initialize() throws MediaException {
        // If this throws, the flag below stays false and no download right is consumed.
        mBaseDrmSystem.initializePlayback(mDrmScheme, mRendererSchemeType);

        // For downloaded content, consume the download's right if needed.
        if (mConsumptionType == ConsumptionType.Download) {
            // A download with no matching offline entry is skipped silently.
            final Optional<PVDownloadPlayerShim> download = mUserDownloadManager.getOfflineDownloadIfPresent(
                    mVideoSpecification, mIdentity.getPlaybackSessionContext());
            if (download.isPresent()) {
                mUserDownloadManager.consumeRightIfNeeded(download.get());
            }
        }

        mIsInitialized = true;
    }

    @Override
    public void repairDecryptionInitializationFailure(final MediaException fatalException)
            throws MediaException {
        // Any other error code, or no data connection, rethrows the original exception unchanged,
        // so repair is a no-op for those cases.
        if (fatalException.getErrorCode().getExternalCode() != DrmErrorCode.PLAYREADY_LICENSENOTFOUND ||
                !mNetworkConnectionManager.hasDataConnection()) {
            throw fatalException;
        }

        DLog.warnf("Expected license for %s was missing! Reacquiring.", mVideoSpecification.mTitleId);
        final boolean wasInitialized = mIsInitialized;
        if (wasInitialized) {
            // Shut down before the license is reacquired.
            shutdown();
        }

        // The empty map gives no extra request parameters, and true is passed as
        // isUserInitiatedReacquisition. If this throws, the context stays shut down with the flag
        // false.
        mBaseDrmSystem.acquireLicense(
                mVideoSpecification.mTitleId,
                mEncryptionHeader,
                ImmutableMap.<String, String>of(),
                this.mDrmScheme,
                this.mRendererSchemeType,
                mConsumptionType,
                mVideoSpecification.mContentType,
                DefaultLicenseAcquisitionEventReporter.INSTANCE,
                mIsDash,
                mOfflineKeyId,
                true,
                (mContentSession != null) ? mContentSession.getConsumptionId() : null,
                mVideoSpecification.mPlaybackToken,
                mVideoSpecification.mPlaybackEnvelope,
                mVideoSpecification.isRapidRecapRequest());

        if (wasInitialized) {
            // Restore the initialized state from before the repair.
            initialize();
        }
    }

    @Override
    public DrmScheme getDrmScheme() {
        return mDrmScheme;
    }

    @Override
    public void shutdown() {
        // Called by repair as well as by owners, so it must leave the context ready for initialize
        // to run again.
        mBaseDrmSystem.shutdownPlayback(
                mVideoSpecification.mTitleId,
                mEncryptionHeader,
                mConsumptionType,
                mDrmScheme,
                mRendererSchemeType);

        mIsInitialized = false;
    }
}
