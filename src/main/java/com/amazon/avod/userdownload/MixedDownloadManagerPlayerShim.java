/*
 * Routes download-manager calls either to a user download manager or to the playback download
 * manager. The choice depends on whether the download is a PlaybackDownload and on the player SDK
 * download flag. The flag is read once, in the constructor. Lookups ask the playback manager first
 * and fall back to the user manager. Per-download calls send PlaybackDownload instances only to
 * the playback manager, or drop them.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.userdownload.internal.PlaybackDownloadManager;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.amazon.avod.userdownload.reporting.MakeActiveCause;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.google.common.base.Optional;

import java.util.Map;
import java.util.Objects;

/**
 * MixedDownloadManager accepts either download type (PVDownload & PlaybackDownload) and passes the call to
 * the appropriate downloads manager
 */
public class MixedDownloadManagerPlayerShim implements PVDownloadManagerPlayerShim {
    public final PVDownloadManagerPlayerShim mUserDownloadManager;
    public final PlaybackDownloadManager mPlaybackDownloadManager;
    public final boolean mEnablePlayerSdkDownloads;

    public MixedDownloadManagerPlayerShim(final PVDownloadManagerPlayerShim userDownloadManager,
                                          final PlaybackDownloadManager playbackDownloadManager) {
        final PlayerSdkDownloadConfig playerSdkDownloadConfig = PlayerSdkDownloadConfig.SingletonHolder.INSTANCE;
        // The value is captured at construction, so later config changes don't affect this
        // instance.
        mEnablePlayerSdkDownloads = playerSdkDownloadConfig.mEnablePlayerSdkDownloads.getValue();
        mUserDownloadManager = userDownloadManager;
        mPlaybackDownloadManager = playbackDownloadManager;
    }

    @Override
    public void consumeRightIfNeeded(final PVDownloadPlayerShim pvDownload) {
        // A PlaybackDownload never reaches the user manager: the call is dropped if the flag is
        // off or if the playback manager doesn't know the download.
        if (pvDownload instanceof PlaybackDownload) {
            // Membership is checked against every user's downloads, so a download owned by another
            // user still routes here.
            if (mEnablePlayerSdkDownloads && mPlaybackDownloadManager.getAllDownloadsForAllUsers()
                                .contains(pvDownload)) {
                mPlaybackDownloadManager.consumeRightIfNeeded(pvDownload);
            }
        } else {
            mUserDownloadManager.consumeRightIfNeeded(pvDownload);
        }
    }

    @Override
    public Optional<PVDownloadPlayerShim> getOfflineDownloadIfPresent(final VideoSpecification videoSpec,
                                                                      final Map<String, String> extraDownloadIdentifiers) {
        // Starts absent so that with the flag off the check below falls through to the user
        // manager.
        Optional<PVDownloadPlayerShim> downloadOptional = Optional.absent();

        if (mEnablePlayerSdkDownloads) {
            downloadOptional = mPlaybackDownloadManager.getOfflineDownloadIfPresent(videoSpec, extraDownloadIdentifiers);
        }
        // A present playback result wins: if both managers could match the spec, the playback
        // download is returned.
        if (downloadOptional.isPresent()) {
            return downloadOptional;
        } else {
            return mUserDownloadManager.getOfflineDownloadIfPresent(videoSpec, extraDownloadIdentifiers);
        }
    }

    @Override
    public void makeActive(final PVDownloadPlayerShim pvDownload, final MakeActiveCause makeActiveCause) {
        if (pvDownload instanceof PlaybackDownload) {
            if (mEnablePlayerSdkDownloads && mPlaybackDownloadManager.getAllDownloadsForAllUsers().contains(pvDownload)) {
                Objects.requireNonNull(mPlaybackDownloadManager);
            }
        } else {
            mUserDownloadManager.makeActive(pvDownload, makeActiveCause);
        }
    }

    @Override
    public void onPlaybackLicenseError(final PVDownloadPlayerShim pvDownload,
                                       final LicenseQueryException licenseError,
                                       final LicenseOperationCause licenseOperationCause) {
        if (pvDownload instanceof PlaybackDownload) {
            // Unlike consumeRightIfNeeded, this is forwarded whenever the flag is on, without a
            // membership check.
            if (mEnablePlayerSdkDownloads) {
                mPlaybackDownloadManager.onPlaybackLicenseError(pvDownload, licenseError, licenseOperationCause);
            }
        } else {
            mUserDownloadManager.onPlaybackLicenseError(pvDownload, licenseError, licenseOperationCause);
        }
    }

    @Override
    public PauseToken pause(final PauseCause cause) {
        // The playback manager is paused first; the caller receives the token from the user
        // manager's pause.
        if (mEnablePlayerSdkDownloads) {
            mPlaybackDownloadManager.pause(cause);
        }
        return mUserDownloadManager.pause(cause);
    }

    @Override
    public void registerStreamingDownloadEventListener(final PVDownloadPlayerShim pvDownload,
                                                       final ContentSession contentSession) {
        // Same routing as consumeRightIfNeeded: only a flagged-on, known PlaybackDownload is
        // forwarded.
        if (pvDownload instanceof PlaybackDownload) {
            if (mEnablePlayerSdkDownloads && mPlaybackDownloadManager.getAllDownloadsForAllUsers()
                    .contains(pvDownload)) {
                mPlaybackDownloadManager.registerStreamingDownloadEventListener(pvDownload, contentSession);
            }
        } else {
            mUserDownloadManager.registerStreamingDownloadEventListener(pvDownload, contentSession);
        }
    }

    @Override
    public void resume(final PauseToken token) {
        if (mEnablePlayerSdkDownloads) {
            Objects.requireNonNull(mPlaybackDownloadManager);
        }
        mUserDownloadManager.resume(token);
    }

    /**
     * Stream-key overload with the same precedence: playback manager first when enabled, then the
     * user manager.
     */
    @Override
    public Optional<PVDownloadPlayerShim> getOfflineDownloadIfPresent(final String streamKey,
                                                                      final Map<String, String> extraDownloadIdentifiers) {
        Optional<PVDownloadPlayerShim> downloadOptional = Optional.absent();

        if (mEnablePlayerSdkDownloads) {
            downloadOptional = mPlaybackDownloadManager.getOfflineDownloadIfPresent(streamKey, extraDownloadIdentifiers);
        }
        
        if (downloadOptional.isPresent()) {
            return downloadOptional;
        } else {
            return mUserDownloadManager.getOfflineDownloadIfPresent(streamKey, extraDownloadIdentifiers);
        }
    }
}
