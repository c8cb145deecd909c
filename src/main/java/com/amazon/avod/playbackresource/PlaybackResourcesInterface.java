package com.amazon.avod.playbackresource;

import com.amazon.atvplaybackresource.ResponseTitleRendition;
import com.amazon.atvplaybackresource.SyeUrlResponse;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.media.playback.util.LiveLookbackMetadata;
import com.google.common.base.Optional;

/**
 * Interface for getter methods that are supported by playback resource implementations.
 */
public interface PlaybackResourcesInterface {
    /**
     * Retrieves the audio video URLS for the content requested
     */
    Optional<AudioVideoUrls> getAudioVideoUrls();

    /**
     * Retrieves the live lookback metadata specified.
     */
    LiveLookbackMetadata getLiveLookbackMetadata();

    /**
     * Retrieves the response title rendition resource
     */
    Optional<ResponseTitleRendition> getResponseTitleRendition();

    /**
     * Retrieves the SYE URLs for the content requested
     */
    Optional<SyeUrlResponse> getSyeUrls();
}
