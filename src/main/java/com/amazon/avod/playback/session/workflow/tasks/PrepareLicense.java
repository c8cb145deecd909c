/*
 * Acquires the DRM license for the session and stores the offline key id that licensing returns
 * back into the context. The key id passed in comes from the context. For a streaming session
 * without one, it comes from the cached asset for the video spec. Licensing is timed with the
 * LICENSING lifecycle metric. When licensing fails for a download, the error is also reported to
 * the download manager, and the original exception is rethrown in every case.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.media.drm.DrmLicenseAcquirer;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.pmet.LifecycleProfilerMetrics;
import com.amazon.avod.userdownload.PVDownloadPlayerShim;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;

/**
 * Prepare the DRM for playback.
 * All prerequisite work should have been finished in {@link PrepareDownloadResources} and {@link PreparePlaybackSession}
 * AFTER this task, playbackSessionContext should be updated with the offline key id returned by licensing.
 */
public class PrepareLicense extends SimpleTask {
    public final PlaybackSessionResources mPlaybackSessionResources;
    public final PlaybackSessionContext mPlaybackSessionContext;

    /**
     * @param eventBus the event bus to watch for events
     * @param exceptionCallback the exception callback to notify for exceptions
     */
    public PrepareLicense(@Nonnull final EventBus eventBus, @Nonnull final ExceptionCallback exceptionCallback,
                         @Nonnull final PlaybackSessionResources playbackSessionResources,
                         @Nonnull final PlaybackSessionContext playbackSessionContext) {
        super(eventBus, exceptionCallback);
        this.mPlaybackSessionResources = Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        this.mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
    }

    @Override
    public void execute() throws MediaException {
        // The content session check sits outside the try, so a missing session throws a
        // NullPointerException that is never reported to the download manager.
        final DrmLicenseAcquirer drmLicenseAcquirer = this.mPlaybackSessionResources.getLicenseAcquirer();
        final ContentSession contentSession = Preconditions.checkNotNull(this.mPlaybackSessionContext.getContentSession(),
                "contentSession");

        try {
            final LifecycleProfiler profiler = mPlaybackSessionResources.getLifecycleProfiler();
            // The LICENSING metric is ended only after doLicensing returns; a thrown exception
            // leaves it started.
            profiler.start(LifecycleProfilerMetrics.LICENSING);

            String offlineKeyId = this.mPlaybackSessionContext.getOfflineKeyId();
            // Three cases: a key id already in the context is used as is; a download with no key
            // id passes null; a streaming session with no key id asks the cache manager.
            if (offlineKeyId == null && (this.mPlaybackSessionContext.getDownload() == null)) {
                // query offlineKeyId only if this is not a download
                Downloadable queriedAsset = mPlaybackSessionResources.getCacheManager().queryFor(this.mPlaybackSessionContext.getVideoSpec(), true);
                // A cache miss leaves the key id null, and licensing still runs.
                offlineKeyId = queriedAsset == null ? null : queriedAsset.getOfflineKeyId();
            }

            // The returned value replaces the context's key id even when it differs from the one
            // passed in.
            offlineKeyId = drmLicenseAcquirer.doLicensing(contentSession,
                    this.mPlaybackSessionContext.getVideoOptions().mSessionContext,
                    this.mPlaybackSessionContext.getDrmScheme(),
                    this.mPlaybackSessionContext.getRendererSchemeType(),
                    offlineKeyId,
                    this.mPlaybackSessionContext.getVideoSpec().mPlaybackEnvelope);
            profiler.end(LifecycleProfilerMetrics.LICENSING);
            this.mPlaybackSessionContext.setOfflineKeyId(offlineKeyId);
        } catch (final MediaException ex) {
            final PVDownloadPlayerShim download = this.mPlaybackSessionContext.getDownload();
            // Only a DrmLicensingException on a download is forwarded, converted to a license
            // query exception with a null argument; any other MediaException, or a failure while
            // streaming, is only rethrown.
            if (download != null && ex instanceof DrmLicensingException) {
                this.mPlaybackSessionResources.getDownloadManager().onPlaybackLicenseError(download,
                        ((DrmLicensingException) ex).toLicenseQueryException(null),
                        LicenseOperationCause.PLAYER_LICENSE_ERROR);
            }

            // Rethrowing sends the failure on to the workflow's exception handling after any
            // download report.
            throw ex;
        }
    }
}
