/*
 * Tears down playback when the state machine enters shutdown. On entry it builds and posts a stop
 * event from the renderer scheme, the DRM scheme and, when a content session exists, the manifest
 * configuration, then hands the stop time to the playback reporter and reports any renderer debug
 * text. After that it stops and disposes the protocol, disposes the video renderer and shuts down
 * the decryption context. Renderer performance data and debug info are read before the renderer is
 * disposed. On exit it may report a canary-passed metric, and execution ticks do nothing.
 */
package com.amazon.avod.playback.player.states;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.drm.DecryptionContext;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.support.AvailabilityStatus;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.event.playback.PlaybackStopEvent;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.ShutdownAction;
import com.amazon.avod.qos.internal.metrics.QoSMetric;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.upscaler.UpscalerDiagnostics;
import com.amazon.avod.upscaler.UpscalerStatistics;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The player is shut down.
 */
public class ShutdownState extends PlaybackEngineState {
    /**
     * Reporter supplied by the caller; entry uses it to send the four manifest parts as separate
     * signals.
     */
    @Nonnull public final AloysiusReportingExtensions mREX;

    public ShutdownState(@SuppressWarnings("null") @Nonnull final PlaybackStateDependencies playbackStateDependencies,
                         @SuppressWarnings("null") @Nonnull final PlaybackStateContext playbackStateContext,
                         @Nonnull final AloysiusReportingExtensions rex) {
        super(playbackStateDependencies, playbackStateContext, Tickers.ANDROID_TICKER);
        // A null reporter fails here at construction instead of later during shutdown.
        Preconditions.checkNotNull(rex, "rex");
        mREX = rex;
    }

    @Nonnull
    @Override
    public PlaybackState getState() {
        return PlaybackState.Shutdown;
    }

    @Override
    public void onExecute() {
        // Nothing to do while shut down
    }

    @Override
    public void onEnter(@Nonnull final Action enterAction) {
        // Any other action type throws IllegalStateException here, which is what makes the cast
        // below sound.
        Preconditions.checkState(enterAction instanceof ShutdownAction,
                "Only a ShutdownAction should be used to enter the ShutdownState.");
        final ShutdownAction shutdownAction = (ShutdownAction)enterAction;

        // Converted to milliseconds only for the log line; the stop event uses the full nanosecond
        // time.
        final long currentTime = getPlaybackTimeInNanoseconds() / NANOSECONDS_IN_A_MILLISECOND;
        DLog.logf("Entering shutdown state current time (ms): %d", currentTime);

        final DecryptionContext decryptionContext = mPlaybackStateContext.mDecryptionContext;
        // Without a decryption context the event carries the name of DrmScheme.NONE.
        final DrmScheme drmScheme = (decryptionContext != null) ? decryptionContext.getDrmScheme() : DrmScheme.NONE;

        // Manifest details are only available once a content session exists
        final ContentSession contentSession = mPlaybackStateContext.mContentSession;
        final ContentSessionContext contentSessionContext = (contentSession != null) ? contentSession.getContext() : null;

        String manifestConfig = null;
        // When there is no content session, manifestConfig stays null, no manifest signals are
        // sent, and the debug metric below is not sent through the session reporter.
        if (contentSessionContext != null) {
            // Each part picks one of two labels, so a dynamic, pattern-template, live,
            // refresh-enabled manifest yields "isDynamic-true-isLive-refreshableManifest".
            final String manifestFamily = contentSessionContext.mManifest.isDynamic() ? "isDynamic" : "isStatic";
            final String patternTemplate = String.valueOf(contentSessionContext.mManifest.isPatternTemplateManifest());
            final String contentType = contentSessionContext.mVideoSpec.isLiveStream() ? "isLive" : "isFeature";
            final String isRefreshable =
                    contentSessionContext.mIsManifestRefreshEnabledForLive ? "refreshableManifest" : "fixedManifest";

            // Combine the parts into one string for the stop event
            manifestConfig = manifestFamily + "-" + patternTemplate + "-" + contentType + "-" + isRefreshable;

            // Also report each part as its own REX signal
            mREX.report(AloysiusReportingExtensions.REXType.LiveMetaDataManifestType, manifestFamily);
            mREX.report(AloysiusReportingExtensions.REXType.LiveMetaDataPatternTemplate, patternTemplate);
            mREX.report(AloysiusReportingExtensions.REXType.LiveMetaDataContentType, contentType);
            mREX.report(AloysiusReportingExtensions.REXType.LiveMetaDataRefreshableAttribute, isRefreshable);
        }

        final TimeSpan currentTimeSpan = new TimeSpan(getPlaybackTimeInNanoseconds());

        final UpscalerDiagnostics upscalerDiagnostics = mPlaybackStateDependencies.mVideoRenderer.getRendererPerformanceData().getUpscalerDiagnostics();
        final UpscalerStatistics upscalerStatistics = (upscalerDiagnostics != null) ? upscalerDiagnostics.getUpscalerStatistics() : null;

        // Renderer scheme shorthand, with the supported profile appended when it was auto resolved
        final RendererScheme rendererScheme = mPlaybackStateDependencies.mRendererScheme;
        final StringBuilder rendererSchemeBuilder = new StringBuilder();
        rendererSchemeBuilder.append(rendererScheme.getSchemeType().getShorthand());
        final AvailabilityStatus availabilityStatus = rendererScheme.getAvailabilityStatus();
        // The profile suffix needs both a non-null supported profile and auto resolution. For
        // example, with shorthand S and profile P this gives "S_P", and otherwise just "S".
        if (availabilityStatus.getSupportedProfile() != null && availabilityStatus.isAutoResolved()) {
            rendererSchemeBuilder.append("_");
            rendererSchemeBuilder.append(rendererScheme.getAvailabilityStatus().getSupportedProfile());
        }

        final PlaybackStopEvent playbackStopEvent = new PlaybackStopEvent(
                currentTimeSpan,
                rendererSchemeBuilder.toString(),
                drmScheme.name(),
                null,
                null,
                manifestConfig,
                upscalerStatistics);

        mPlaybackStateDependencies.mEventTransport.postEvent(playbackStopEvent);

        mPlaybackStateDependencies.mPlaybackReporter.handlePlaybackStopEvent(currentTimeSpan);

        // Report renderer debug information, if there is any
        final String rendererDebugInformation = mPlaybackStateDependencies.mVideoRenderer.getRendererDebugInfo();
        // An empty debug string skips both the session metric and the truncated REX event.
        if (rendererDebugInformation.length() > 0) {
            final String metricName = "RendererDebugInformation";
            if (contentSession != null) {
                // Goes through the session's reporter only when a session exists, while the REX
                // event below is sent either way.
                contentSession.getContext().mPlaybackEventReporter.reportMetric(
                        QoSMetric.Information.toString(), metricName, TimeSpan.ZERO, rendererDebugInformation, null);
            }

            AloysiusReportingExtensions.SingletonHolder.INSTANCE.reportREXTruncatedEvent(metricName, rendererDebugInformation);
        }

        // Stop and release the protocol
        if (mPlaybackStateContext.mProtocol != null) {
            // The protocol is stopped before it is disposed, and both are skipped when no protocol
            // was ever set.
            mPlaybackStateContext.mProtocol.stop();
            mPlaybackStateContext.mProtocol.dispose();
        }

        final MediaProfiler profiler = mPlaybackStateDependencies.mMediaProfiler;
        // The finally block shuts down the decryption context even if renderer disposal throws; in
        // that case the renderer profiler stop is not reached.
        try {
            profiler.start("VideoRenderer.dispose");
            // The action's retain flag is passed straight to the renderer, which decides what to
            // keep.
            mPlaybackStateDependencies.mVideoRenderer.dispose(shutdownAction.mShouldRetainReusableComponents);
            profiler.stop("VideoRenderer.dispose");
        } finally {
            final DecryptionContext decryptionContextToShutdown = mPlaybackStateContext.mDecryptionContext;
            if (decryptionContextToShutdown != null) {
                profiler.start("DecryptionContext.shutdown");
                decryptionContextToShutdown.shutdown();
                profiler.stop("DecryptionContext.shutdown");
            }
        }
    }

    @Override
    public void onExit() {
        // Report a passed auto-eval canary if playback started and ended without a fatal error
        final RendererSchemeController rendererSchemeController = mPlaybackStateDependencies.mRendererSchemeController;

        // Because of short-circuit evaluation, the controller is only notified when there was no
        // fatal exception and playback had started. The metric then needs the controller to return
        // true.
        if (mPlaybackStateContext.mFatalException == null
                && mPlaybackStateContext.mPlaybackStarted
                && rendererSchemeController.notifyAutoEvalCanaryPlaybackSuccessEvent()) {

            final ContentSession contentSession = mPlaybackStateContext.mContentSession;
            // The controller may already have been notified even if no session exists to report
            // the metric through.
            if (contentSession != null) {
                final String playerAutoEvalCanaryPassedMetric = "PlayerAutoEvalCanaryPassed";
                final ContentSessionContext contentSessionContext = contentSession.getContext();
                contentSessionContext.mPlaybackEventReporter.reportMetric(QoSMetric.Information.toString(),
                        playerAutoEvalCanaryPassedMetric, TimeSpan.ZERO, null, null);
            }
        }
    }
}
