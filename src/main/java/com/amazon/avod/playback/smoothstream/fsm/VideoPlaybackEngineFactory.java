/*
 * Builds VideoPlaybackEngine instances from two kinds of input. The constructor captures the
 * long-lived dependencies: the profiler, DRM system, event transport and renderer scheme
 * controller. It also reads the PlaybackConfig singleton and derives one
 * DrmDecryptionContextFactory from the DRM system. Each call to createVideoPlaybackEngine supplies
 * per-playback reporters and asks the controller for a RendererScheme that matches both the
 * renderer type and the DRM scheme. The decryption context factory and the controller are shared
 * by every engine this factory creates, while each engine gets its own renderer and its own
 * AVSyncDebugReporter.
 */
package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.drm.DrmDecryptionContextFactory;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDeviceReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporterInterface;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporterInterface;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlayerHeuristicReporterInterface;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.playback.AVSyncDebugReporter;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.renderer.RendererSchemeType;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Creates instances of VideoPlaybackEngine from the dependencies held by this factory.
 */
public class VideoPlaybackEngineFactory {
    public final MediaProfiler mProfiler;
    public final BaseDrmSystem mDrmSystem;
    /**
     * Built once in the constructor and handed to every engine, so all engines decrypt through the
     * same factory.
     */
    public final DrmDecryptionContextFactory mDecryptContextFactory;
    public final PlaybackConfig mPlaybackConfig;
    public final PlaybackEventTransport mEventTransport;
    public final RendererSchemeController mRendererSchemeController;

    public VideoPlaybackEngineFactory(
            @Nonnull final MediaProfiler profiler,
            @Nonnull final BaseDrmSystem drmSystem,
            @Nonnull final PlaybackEventTransport eventTransport,
            @Nonnull final RendererSchemeController rendererSchemeController) {
        mProfiler = checkNotNull(profiler, "profiler");
        mDrmSystem = checkNotNull(drmSystem, "drmSystem");
        // Taken from the shared singleton rather than injected, so every factory uses the same
        // playback configuration.
        mPlaybackConfig = PlaybackConfig.INSTANCE;
        mEventTransport = checkNotNull(eventTransport, "eventTransport");
        // Reads the mDrmSystem field, so it must stay after that field is assigned; if moved
        // earlier it would receive null.
        mDecryptContextFactory = new DrmDecryptionContextFactory(mDrmSystem);
        mRendererSchemeController = checkNotNull(rendererSchemeController, "rendererSchemeController");
    }

    /**
     * Returns new instance of VideoPlaybackEngine
     */
    public VideoPlaybackEngine createVideoPlaybackEngine(@Nonnull final RendererSchemeType rendererSchemeType,
                                                         @Nonnull final DrmScheme drmScheme,
                                                         @Nonnull final AloysiusPlaybackReporterInterface playbackReporter,
                                                         @Nonnull final AloysiusInteractionReporterInterface interactionAloysiusReporter,
                                                         @Nonnull final AloysiusPlayerHeuristicReporterInterface aloysiusPlayerHeuristicReporter,
                                                         @Nonnull final ManifestCapturerInterface manifestCapturer,
                                                         @Nonnull final AloysiusDeviceReporter aloysiusDeviceReporter,
                                                         @Nonnull final PlaybackEventReporter playbackEventReporter)
    {

        // Only these three arguments are checked here; the remaining reporters and the manifest
        // capturer pass into the engine as given.
        checkNotNull(rendererSchemeType, "rendererSchemeType");
        checkNotNull(drmScheme, "drmScheme");
        checkNotNull(aloysiusDeviceReporter, "aloysiusDeviceReporter");

        // The controller selects the scheme from both the requested renderer type and the DRM
        // scheme.
        final RendererScheme scheme = mRendererSchemeController.getRendererScheme(rendererSchemeType, drmScheme);
        // Reports the type of the scheme actually returned, not the requested rendererSchemeType
        // argument.
        aloysiusDeviceReporter.reportDeviceEventIfRendererChanged(scheme.getSchemeType(), drmScheme);
        // createRenderer runs once per call, so each engine gets a new renderer, while the scheme
        // object itself is also passed along.
        return new VideoPlaybackEngine(mEventTransport, mDecryptContextFactory, mPlaybackConfig, scheme.createRenderer(),
                                       mProfiler, scheme, playbackReporter,
                                       interactionAloysiusReporter, aloysiusPlayerHeuristicReporter,
                                       manifestCapturer, mRendererSchemeController, new AVSyncDebugReporter(playbackEventReporter));
    }
}
