package com.amazon.avod.content.urlvending;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.renderer.RendererSchemeType;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fetches the audio/video URLs (CDNs, encode, audio tracks) a title is played or downloaded from.
 */
public interface ContentUrlFetcher {
    /**
     * Fetches the {@link AudioVideoUrls} for the given video.
     *
     * @throws ContentException when the URLs cannot be obtained.
     */
    @Nonnull
    AudioVideoUrls getAudioVideoUrls(@Nonnull VideoSpecification videoSpecification,
                                     @Nonnull Map<String, String> sessionContext,
                                     @Nonnull ContentSessionType sessionType,
                                     @Nullable String userWatchSessionId,
                                     @Nonnull PlaybackEventReporter playbackEventReporter,
                                     @Nullable RendererSchemeType rendererSchemeType,
                                     @Nonnull RendererScheme rendererScheme,
                                     boolean forValidation) throws ContentException;
}
