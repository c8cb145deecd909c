/*
 * Catalogs the playback metric names, each constant holding a fixed name string with the
 * "Playback:" prefix. Unlike the MetricParameter enums next to it, it does not implement that
 * interface; callers read the name through the public mMetricName field. The names are written out
 * by hand, so they do not always mirror the constant: NATIVE_HEAP_USED maps to
 * "Playback:NativeHeapUsedMB", and CRSM_ERROR maps to "Playback:CRSM-Error".
 */
package com.amazon.avod.pmet;

import com.google.common.base.Preconditions;

public enum PlaybackPmetMetric {
    SESSION_PLAYING("Playback:SessionPlaying"),
    UNEXPECTED_BUFFER("Playback:UnexpectedBuffer"),
    PLAYBACK_AD_SKIP("Playback:AdSkip"),
    FATAL_ERROR("Playback:FatalError"),
    AD_CLIP_ERROR("Playback:AdClipError"),
    AD_BREAK_ERROR("Playback:AdBreakError"),
    SUBTITLE_ERROR("Playback:SubtitleError"),
    SUBTITLE_METRICS("Playback:SubtitleMetrics"),
    SERVER_INSERTED_STREAM_METRICS("Playback:ServerInsertedStreamMetrics"),
    /**
     * These four error names and the three Stale and Slow manifest names below use hyphens; every
     * other name is joined CamelCase.
     */
    CRSM_ERROR("Playback:CRSM-Error"),
    AVSM_ERROR("Playback:AVSM-Error"),
    VDSM_ERROR("Playback:VDSM-Error"),
    PLSM_ERROR("Playback:PLSM-Error"),
    STALE_SAME_MANIFEST("Playback:Stale-Same-Manifest"),
    STALE_OLD_MANIFEST("Playback:Stale-Old-Manifest"),
    SLOW_MANIFEST("Playback:Slow-Manifest"),
    FRAGMENT_DOWNLOAD("Playback:FragmentDownload"),
    FRAGMENT_URL_RESOLUTION_ERROR("Playback:FragmentURLResolutionError"),
    MANIFEST_DOWNLOAD("Playback:ManifestDownload"),
    FRAGMENT_GAINED("Playback:FragmentGained"),
    FRAGMENT_QUALITY("Playback:FragmentQuality"),
    PLAYER_RESTART("Playback:PlayerRestart"),
    HARDWARE_ACCELERATION("Playback:HardwareAcceleration"),
    RENDERER_SCHEME_AVAILABILITY("Playback:RendererSchemeAvailability"),
    PLAYBACK_VOICE_CONTROL("Playback:PlaybackVoiceControl"),
    IN_PLAYBACK_RATING("Playback:InPlaybackRating"),
    IMAGE_DOWNLOADER("Playback:ImageDownloader"),
    LIVE_TRICKPLAY("Playback:LiveTrickplay"),
    LIVE_LOOKBACK("Playback:LiveLookback"),
    /**
     * The heap-size names carry an MB unit suffix that the constant names omit; the percent metric
     * has no suffix.
     */
    NATIVE_HEAP_USED("Playback:NativeHeapUsedMB"),
    NATIVE_HEAP_ALLOCATED("Playback:NativeHeapAllocatedMB"),
    PERCENT_NATIVE_HEAP_USED("Playback:PercentNativeHeapUsed"),
    JAVA_HEAP_USED("Playback:JavaHeapUsedMB"),
    JAVA_HEAP_ALLOCATED("Playback:JavaHeapAllocatedMB"),
    CACHE_OPERATION("Playback:CacheOperation"),
    CACHE_STATUS("Playback:CacheStatus"),
    CACHE_EVICTION("Playback:CacheEviction"),
    TTFF_TRACE("Playback:TTFFTrace"),
    PRESENTATION_TYPE_METRICS("Playback:PresentationTypeMetrics"),
    CONTENT_STORE_TYPE("Playback:ContentStoreType"),
    TOTAL_DROPPED_FRAMES("Playback:TotalDroppedFrames"),
    UPDATE_STREAM_WITH_SESSION_TOKEN("Playback:UpdateStreamWithSessionToken"),
    BUFFER_FULLNESS_BREACH("Playback:BufferFullnessBreach"),
    MIRO_CAROUSEL("Playback:MiroCarousel"),
    RAPID_RECAP("Playback:RapidRecap"),
    UPSCALER_STATUS("Playback:UpscalerStatus"),
    UPSCALER_DEVICE_TYPE("Playback:UpscalerDeviceType"),
    UPSCALED_PERCENT("Playback:UpscaledPercent"),
    UPSCALER_TIME_PER_FRAME("Playback:UpscalerTimePerFrame"),
    UPSCALER_AVERAGE_UPSCALE_FACTOR("Playback:UpscalerAverageUpscaleFactor"),
    UPSCALER_TOGGLE("Playback:UpscalerToggle");
    
    /**
     * Full metric name, set once per constant and non-null after construction.
     */
    public final String mMetricName;

    PlaybackPmetMetric(String metricName) {
        // A null name fails when the enum is initialized, not later when a metric is reported.
        Preconditions.checkNotNull(metricName, "metricName");
        this.mMetricName = metricName;
    }
}
