/*
 * Hands out a single shared factory that builds the media pipeline for a playback session. The
 * cryptoSyncScheme flag alone picks the pipeline class: true builds an AsyncMediaPipeline, which
 * also receives the logic executor, and false builds a SyncMediaPipeline, which does not. All
 * other arguments pass straight through in the same order to either constructor.
 */
package com.amazon.avod.playback.renderer.mediacodec;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.playback.util.ZoomCalculator;
import com.amazon.avod.media.playback.android.AndroidVideoSurface;
import com.amazon.avod.media.playback.avsync.MediaClock;
import com.amazon.avod.media.playback.pipeline.AsyncMediaPipeline;
import com.amazon.avod.media.playback.pipeline.MediaPipeline;
import com.amazon.avod.media.playback.pipeline.MediaPipelineContext;
import com.amazon.avod.media.playback.pipeline.SyncMediaPipeline;
import com.amazon.avod.media.playback.source.MediaSource;
import com.amazon.avod.media.playback.support.MediaCodecDeviceCapabilityDetector;
import com.amazon.avod.media.playback.util.VideoConfig;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Allows the client to create new {@link MediaPipeline} instances.
 */
public class MediaPipelineFactory {

    /**
     * Created eagerly when the class loads, so getInstance always returns this one object.
     */
    private static final MediaPipelineFactory INSTANCE = new MediaPipelineFactory();

    /**
     * Private so getInstance is the only way to obtain a factory.
     */
    private MediaPipelineFactory() {
        // private to prevent instantiation
    }

    /**
     * @return The {@link MediaPipelineFactory} singleton instance.
     */
    public static MediaPipelineFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @see AsyncMediaPipeline
     * @see SyncMediaPipeline
     */
    public MediaPipeline newMediaPipeline(final MediaSource mediaSource,
                                          final MediaSystemSharedContext sharedContext,
                                          final MediaClock mediaClock,
                                          final MediaPipelineContext mediaPipelineContext,
                                          final AndroidVideoSurface videoSurface,
                                          final boolean enableHdcpOutputProtection,
                                          final VideoConfig videoConfig,
                                          final Integer priorityValue,
                                          final ScheduledExecutorService logicExecutor,
                                          final boolean cryptoSyncScheme,
                                          final MediaCodecDeviceCapabilityDetector mediaCodecDeviceCapabilityDetector,
                                          final ZoomCalculator zoomCalculator) {
        // When this is false, logicExecutor is never used, so the caller may pass any value for it
        // on that path.
        if (cryptoSyncScheme) {
            // The async pipeline is the only one given logicExecutor; it takes it between
            // priorityValue and the capability detector.
            return new AsyncMediaPipeline(mediaSource,
                                          sharedContext,
                                          mediaClock,
                                          mediaPipelineContext,
                                          videoSurface,
                                          enableHdcpOutputProtection,
                                          videoConfig,
                                          priorityValue,
                                          logicExecutor,
                                          mediaCodecDeviceCapabilityDetector,
                                          zoomCalculator);
        } else {
            // Same arguments as the async case minus logicExecutor, so a change to the shared
            // parameter list must be made in both constructor calls.
            return new SyncMediaPipeline(mediaSource,
                                         sharedContext,
                                         mediaClock,
                                         mediaPipelineContext,
                                         videoSurface,
                                         enableHdcpOutputProtection,
                                         videoConfig,
                                         priorityValue,
                                         mediaCodecDeviceCapabilityDetector,
                                         zoomCalculator);
        }
    }
}
