/*
 * Picks one of four injected ContentSessionFactory delegates on each call and forwards every
 * argument to it unchanged. The choice depends on the first content URL and on the session type.
 * Non-DASH URLs always go to the smooth-streaming heuristics factory. For DASH URLs, DOWNLOAD goes
 * to the download factory and PROGRESSIVE_PLAYBACK to the plain DASH factory. Any other type goes
 * to the Miyagi factory only when the heuristics synchronizer is initialized and the service
 * config's Miyagi flag is on; otherwise it goes to the plain DASH factory. Nothing is cached
 * between calls, so flag or initialization changes affect the next session created.
 */
package com.amazon.avod.content;

import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.service.AVODServiceConfig;
import com.amazon.avod.media.service.playbackoptimizationservice.DefaultHeuristicsConfigurationSynchronizer;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.smoothstream.DashContentSessionFactory;
import com.amazon.avod.smoothstream.DashDownloadContentSessionFactory;

import java.io.File;

/**
 * A collection of {@link ContentSessionFactory} implementation. The facade will return the
 * the single most relevant implementation to be used.
 */
public class CompositeContentSessionFactory implements ContentSessionFactory {
    public final ContentSessionFactory mSmoothStreamingDashHeuristicsContentSessionFactory;
    public final ContentSessionFactory mDashSessionFactory;
    public final ContentSessionFactory mDashDownloadContentSessionFactory;
    public final ContentSessionFactory mDashMiyagiContentSessionFactory;
    public final DefaultHeuristicsConfigurationSynchronizer mDefaultHeuristicsConfigurationSynchronizer;
    /**
     * Taken from the singleton holder rather than injected; its Miyagi flag is re-read through
     * getValue on every selection, not captured here.
     */
    public final AVODServiceConfig mAVODServiceConfig = AVODServiceConfig.SingletonHolder.INSTANCE;

    public CompositeContentSessionFactory(
            final DashContentSessionFactory dashSessionFactory,
            final DashMiyagiContentSessionFactory dashMiyagiContentSessionFactory,
            final SmoothStreamingDashHeuristicsContentSesionFactory smoothStreamingDashHeuristicsSessionFactory,
            final DashDownloadContentSessionFactory dashDownloadContentSessionFactory,
            final DefaultHeuristicsConfigurationSynchronizer defaultHeuristicsConfigurationSynchronizer) {
        mDashSessionFactory = dashSessionFactory;
        mDashMiyagiContentSessionFactory = dashMiyagiContentSessionFactory;
        mSmoothStreamingDashHeuristicsContentSessionFactory = smoothStreamingDashHeuristicsSessionFactory;
        mDashDownloadContentSessionFactory = dashDownloadContentSessionFactory;
        mDefaultHeuristicsConfigurationSynchronizer = defaultHeuristicsConfigurationSynchronizer;
    }

    /**
     * Only the first entry of mContentUrls is inspected, so callers must supply at least one URL,
     * and the whole session is routed by that URL's format.
     */
    public final ContentSessionFactory getContentSessionFactory(final AudioVideoUrls audioVideoUrls, final ContentSessionType contentSessionType) {
        if (ContentUrl.isDashUrl(audioVideoUrls.mContentUrls.get(0))) {
            // Session type is checked before any flag. A DASH DOWNLOAD session therefore uses the
            // download factory even when Miyagi is enabled.
            if (contentSessionType == ContentSessionType.DOWNLOAD) {
                return mDashDownloadContentSessionFactory;
            } else if (contentSessionType == ContentSessionType.PROGRESSIVE_PLAYBACK){
                return mDashSessionFactory;
            } else if (mDefaultHeuristicsConfigurationSynchronizer.mIsInitialized && mAVODServiceConfig.mIsMiyagiEnabled.getValue()) {
                return mDashMiyagiContentSessionFactory;
            } else {
                return mDashSessionFactory;
            }
        } else {
            // Non-DASH content ignores the session type entirely, so a DOWNLOAD of such content is
            // also handed to this factory.
            return mSmoothStreamingDashHeuristicsContentSessionFactory;
        }
    }

    @Override
    public ContentSession newContentSession(final VideoSpecification videoSpecification,
                                            final File audioDownloadPath,
                                            final ContentSessionType contentSessionType,
                                            final AudioVideoUrls audioVideoUrls,
                                            final DrmScheme drmScheme,
                                            final RendererSchemeType rendererSchemeType,
                                            final LifecycleProfiler profiler,
                                            final LiveWindowDuration liveWindowDuration,
                                            final String playbackSessionId,
                                            final ContentManagementEventBus contentManagementEventBus,
                                            final PlaybackEventReporter playbackEventReporter,
                                            final ManifestCapturerInterface manifestCapturer) {
        // The same contentSessionType is used both to choose the delegate and as an argument to
        // it, so the delegate sees the type it was chosen for.
        return getContentSessionFactory(audioVideoUrls, contentSessionType)
                .newContentSession(
                        videoSpecification,
                        audioDownloadPath,
                        contentSessionType,
                        audioVideoUrls,
                        drmScheme,
                        rendererSchemeType,
                        profiler,
                        liveWindowDuration,
                        playbackSessionId,
                        contentManagementEventBus,
                        playbackEventReporter,
                        manifestCapturer);
    }

    @Override
    public ContentSession newSingleFileContentSession(final VideoSpecification videoSpecification,
                                                      final File audioDownloadPath,
                                                      final ContentSessionType contentSessionType,
                                                      final AudioVideoUrls audioVideoUrls,
                                                      final DrmScheme drmScheme,
                                                      final RendererSchemeType rendererSchemeType,
                                                      final LifecycleProfiler profiler,
                                                      final ContentManagementEventBus contentManagementEventBus,
                                                      final PlaybackEventReporter playbackEventReporter,
                                                      final ManifestCapturerInterface manifestCapturer) {
        // Uses the identical selection rules, so a DASH single-file download is served by the
        // download factory, just as a full session would be.
        return getContentSessionFactory(audioVideoUrls, contentSessionType)
                .newSingleFileContentSession(videoSpecification, audioDownloadPath, contentSessionType,
                        audioVideoUrls, drmScheme, rendererSchemeType, profiler, contentManagementEventBus,
                        playbackEventReporter, manifestCapturer);
    }
}
