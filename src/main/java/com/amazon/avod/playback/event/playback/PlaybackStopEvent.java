/*
 * Reports a stop with the renderer and DRM schemes, a live stream description and upscaler
 * statistics. The session id reaches the base event together with the start position.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.amazon.avod.upscaler.UpscalerStatistics;

/**
 * Posted when playback stops.
 */
public class PlaybackStopEvent extends PlaybackEvent {
    /**
     * Renderer scheme shorthand, with the auto-resolved profile.
     */
    public final String mRendererScheme;
    public final String mDrmScheme;
    /**
     * Live manifest description, null for on-demand.
     */
    public final String mStreamMetaData;
    public final UpscalerStatistics mUpscalerStatistics;

    public PlaybackStopEvent(final TimeSpan startTime, final String rendererScheme, final String drmScheme, final String sessionId, final String note, final String streamMetaData, final UpscalerStatistics upscalerStatistics) {
        super(startTime, sessionId);
        mRendererScheme = rendererScheme;
        mDrmScheme = drmScheme;
        mStreamMetaData = streamMetaData;
        mUpscalerStatistics = upscalerStatistics;
    }
}
