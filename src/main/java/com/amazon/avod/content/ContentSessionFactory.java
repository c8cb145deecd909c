package com.amazon.avod.content;

import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;

import java.io.File;

import javax.annotation.Nonnull;

/** Interface for objects whose responsibility is to configure {@link ContentSession}s. */
public interface ContentSessionFactory {
    /**
     * Creates a new {@link ContentSession} for the given arguments.
     */
    @Nonnull
    ContentSession newContentSession(@Nonnull VideoSpecification videoSpec,
                                     @Nonnull File storagePath,
                                     @Nonnull ContentSessionType sessionType,
                                     @Nonnull AudioVideoUrls audioVideoUrls,
                                     @Nonnull DrmScheme drmScheme,
                                     @Nonnull RendererSchemeType rendererSchemeType,
                                     @Nonnull LifecycleProfiler lifecycleProfiler,
                                     @Nonnull LiveWindowDuration liveWindowDuration,
                                     String id,
                                     @Nonnull final ContentManagementEventBus contentManagementEventBus,
                                     @Nonnull final PlaybackEventReporter playbackEventReporter,
                                     @Nonnull ManifestCapturerInterface manifestCapturerInterface);

    /**
     * Similar to {@link #newContentSession(VideoSpecification, File, ContentSessionType,
     * AudioVideoUrls, DrmScheme, RendererSchemeType, LifecycleProfiler, LiveWindowDuration,
     * String, ContentManagementEventBus, PlaybackEventReporter, ManifestCapturerInterface)} but
     * with
     * support for Single file eligible content.
     */
    @Nonnull
    ContentSession newSingleFileContentSession(@Nonnull VideoSpecification videoSpec,
                                               @Nonnull File storagePath,
                                               @Nonnull ContentSessionType sessionType,
                                               @Nonnull AudioVideoUrls audioVideoUrls,
                                               @Nonnull DrmScheme drmScheme,
                                               @Nonnull RendererSchemeType rendererSchemeType,
                                               @Nonnull LifecycleProfiler lifecycleProfiler,
                                               @Nonnull ContentManagementEventBus contentManagementEventBus,
                                               @Nonnull PlaybackEventReporter playbackEventReporter,
                                               @Nonnull ManifestCapturerInterface manifestCapturerInterface);
}
