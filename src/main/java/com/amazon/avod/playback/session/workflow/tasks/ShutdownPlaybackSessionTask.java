/*
 * Tears down a playback session in two hooks. Before the content session is terminated, it reports
 * any termination cause to the failure manager and evicts cached content for configured license
 * failures. It also force-releases the DRM lock when the DRM framework was busy and recovery is
 * enabled, then shuts down the data collector in every case. After termination it shuts down the
 * event transport, the media event reporters and the optional Sonar adapter, closes the DRM
 * session, tells the live cache that a live stream ended, and counts down the context's
 * termination latch.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.pmet.WhisperCacheMetrics;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import java.util.Locale;

/**
 * Task that performs the tear down of a playback session.
 */
public class ShutdownPlaybackSessionTask extends BasicTeardownTask {
    /**
     * Reporting extension used only to report a forced DRM release.
     */
    public final AloysiusReportingExtensions mREX;

    public ShutdownPlaybackSessionTask(final EventBus eventBus,
                                       final ExceptionCallback exceptionCallback,
                                       final PlaybackSessionResources playbackSessionResources,
                                       final PlaybackSessionContext playbackSessionContext,
                                       final boolean triggeredByParentClosing,
                                       final MediaException terminationCause,
                                       final AloysiusReportingExtensions rex) {
        super(eventBus, exceptionCallback, playbackSessionResources, playbackSessionContext, triggeredByParentClosing, terminationCause);
        Preconditions.checkNotNull(rex, "rex");
        mREX = rex;
    }

    @Override
    public void executePostContentSessionTerminationTasks() throws MediaException {
        // The event transport is shut down first; then the Aloysius config decides whether the
        // unified reporters or only the main reporters are terminated.
        mPlaybackSessionResources.getPlaybackEventTransport().shutdown();

        (AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG.shouldUnifyMediaEventReporters()
                    ? mPlaybackSessionResources.getMediaEventReporters()
                    : mPlaybackSessionResources.getMediaEventReportersMain()).terminate();

        if (mPlaybackSessionResources.getSonarEventAdapter() != null) {
            mPlaybackSessionResources.getSonarEventAdapter().terminate();
        }

        // The DRM session is closed only when both a DRM scheme and a renderer scheme type were
        // recorded; PrepareRenderScheme is one task that sets the latter.
        if (mPlaybackSessionContext.getDrmScheme() != null && mPlaybackSessionContext.getRendererSchemeType() != null) {
            mPlaybackSessionResources.getDrmSystem().shutdownDrmSession(
                    mPlaybackSessionContext.getDrmScheme(), mPlaybackSessionContext.getRendererSchemeType());
        }

        VideoSpecification videoSpec = mPlaybackSessionContext.getVideoSpec();
        // Only a live spec notifies the live cache, pairing with the notifyPlaybackPrepared call
        // made while preparing streaming resources.
        if (videoSpec != null && videoSpec.isLiveStream()) {
            mPlaybackSessionResources.getCacheManager().getLiveCache().notifyPlaybackTerminated();
        }

        // Counted down after every other post-termination step, so a waiter released by it sees
        // the cleanup above already done.
        mPlaybackSessionContext.getTerminationLatch().countDown();
    }

    @Override
    public void executePreContentSessionTerminationTasks() throws MediaException {
        // Report final error, if any
        if (mTerminationCause != null) {
            DLog.logf("Termination cause: %s", mTerminationCause);
            // The cause is reported together with the renderer scheme type recorded on the
            // context.
            mPlaybackSessionResources.getPlaybackSessionFailureManager()
                .notifyMediaException(mTerminationCause, mPlaybackSessionContext.getRendererSchemeType());

            // Evict cached content when the license error is one of the configured license failures
            if (mPlaybackSessionResources.getPlaybackConfig().mLicenseFailureErrorStrings.getValue().contains(mTerminationCause.getErrorCode().getExternalCode().getName())) {
                final VideoCacheManager cacheManager = mPlaybackSessionResources.getCacheManager();
                final VideoSpecification videoSpec = mPlaybackSessionContext.getVideoSpec();

                // The match above compares the name of the cause's external error code with the
                // configured list. Eviction then needs a spec and a non-null queryFor result, that
                // is, an existing cache entry.
                if (videoSpec!= null && cacheManager.queryFor(videoSpec, false) != null) {
                    final String infoMsg = "Triggering eviction of cached content due to missing or expired key in license";
                    DLog.warnf(infoMsg);
                    cacheManager.evict(videoSpec, WhisperCacheMetrics.CacheEviction.LICENSE_ERROR, infoMsg);
                }
            }

            // Force release the drm session when the drm framework was busy, and report it
            if (mTerminationCause.getErrorCode().getExternalCode() == LicenseError.AIV_DRM_FRAMEWORK_BUSY.getExternalCode()) {
                final VideoSpecification videoSpec = mPlaybackSessionContext.getVideoSpec();
                final String info = String.format(Locale.US, "Force released the drm lock because %s caused the session to terminate.",
                                                  mTerminationCause);
                // A forced release requires the busy-recovery config, a spec, an active content
                // session and a non-null encoded encryption header. Consumption type is Download
                // when the context holds a download, and Streaming otherwise.
                if (mPlaybackSessionResources.getPlaybackConfig().mIsDrmSystemBusyRecoveryEnabled.getValue() && videoSpec != null) {
                    try {
                        final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
                        if (contentSession != null && contentSession.isActive()) {
                            final String encodedEncryptionHeader = contentSession.getEncodedEncryptionHeader();
                            final DrmScheme drmScheme = mPlaybackSessionContext.getDrmScheme();
                            final RendererSchemeType rendererSchemeType = mPlaybackSessionContext.getRendererSchemeType();
                            if (encodedEncryptionHeader != null) {
                                final ConsumptionType consumptionType = mPlaybackSessionContext.getDownload() == null
                                        ? ConsumptionType.Streaming : ConsumptionType.Download;
                                mPlaybackSessionResources.getDrmSystem().shutdownPlayback(
                                        videoSpec.mTitleId, encodedEncryptionHeader, consumptionType, drmScheme, rendererSchemeType);
                                DLog.warnf(info);
                                mPlaybackSessionResources.getEventReporter().mPlaybackReporterView.reportMetric(QOSEventName.Information.toString(), "forceReleaseDrm", null, info,
                                                                                                                    null);
                                mREX.report(AloysiusReportingExtensions.REXType.ForceReleaseDRM, info);
                            }
                        }
                    } catch (final ContentException e) {
                        // A ContentException from the header lookup or the release is only logged,
                        // so teardown still reaches the data collector shutdown.
                        DLog.warnf("Failed to release the drm system lock because of %s.", e);
                    }
                }
            }
        }

        // Runs whether or not there was a termination cause.
        mPlaybackSessionResources.getDataCollector().shutdown();
    }
}
