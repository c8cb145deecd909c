/*
 * The player looks up an offline download either by video specification or by stream key, each
 * with extra identifiers, and gets absent when nothing matches. pause returns a token that must
 * later be passed to resume to release that hold. The other calls act on a download that a lookup
 * returned: they make it active, follow it during a streaming session, report a license error for
 * it, or consume a right.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.amazon.avod.userdownload.reporting.MakeActiveCause;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.google.common.base.Optional;

import java.util.Map;

/**
 * What the player needs of a download manager: find the download of a title to play offline,
 * pause and resume the download queue around playback, and report playback's use of a download.
 */
public interface PVDownloadManagerPlayerShim {
    Optional<PVDownloadPlayerShim> getOfflineDownloadIfPresent(VideoSpecification videoSpec,
            Map<String, String> extraDownloadIdentifiers);

    Optional<PVDownloadPlayerShim> getOfflineDownloadIfPresent(String streamKey,
            Map<String, String> extraDownloadIdentifiers);

    PauseToken pause(PauseCause cause);

    void resume(PauseToken token);

    void makeActive(PVDownloadPlayerShim download, MakeActiveCause cause);

    void registerStreamingDownloadEventListener(PVDownloadPlayerShim download, ContentSession contentSession);

    void onPlaybackLicenseError(PVDownloadPlayerShim download, LicenseQueryException licenseError,
            LicenseOperationCause cause);

    void consumeRightIfNeeded(PVDownloadPlayerShim download);
}
