/*
 * Contract for the source of playback diagnostics that plotters and views read. It exposes sorted
 * sets of timestamped points for buffering, errors, network switches, manifest refreshes, quality
 * scores and per-fragment samples, plus counters and current values such as bitrates, frame rate,
 * dropped frames and the playhead. initialize binds it to an event dispatcher and a session
 * context, and shutdown ends collection. Listeners are added and removed through the register and
 * unregister methods and implement diagnosticDataUpdated, as DiagnosticInternalStateView does.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.media.playback.util.LiveLookbackMetadata;
import com.amazon.avod.upscaler.UpscalerDiagnostics;

import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface DiagnosticDataCollector {
    @Nonnull
    TreeSet<AggregatedDataPoint> getAggregatedDataPoints();

    int getAudioQualityCount();

    int getBufferingCount();

    @Nonnull
    TreeSet<BufferingDataPoint> getBufferingDataPoints();

    @Nonnull
    TreeSet<CdnSwitchedDataPoint> getCdnSwitchedDataPoints();

    @Nonnull
    ContentSessionContext getContext();

    /**
     * BufferGraphPlotter locks this set while iterating it.
     */
    @Nonnull
    TreeSet<DiagnosticDataPoint> getDiagnosticDataPoints();

    @Nullable
    String getDrmScheme();

    @Nonnull
    TreeSet<ErrorDataPoint> getErrorDataPoints();

    double getFramesPerSecond();

    int getLastAudioBitrate();

    int getLastVideoBitrate();

    @Nullable
    LiveLookbackMetadata getLiveLookbackMetadata();

    @Nonnull
    TreeSet<ManifestRefreshDataPoint> getManifestRefreshDataPoints();

    double getMaxQualityScore();

    /**
     * In nanoseconds; BufferGraphPlotter wraps it in a TimeSpan to choose where its plot starts.
     */
    long getPlayHeadInNanos();

    @Nonnull
    TreeSet<QualityScoreDataPoint> getQualityScoreDataPoints();

    @Nullable
    String getRendererScheme();

    int getTotalDecoderDroppedCount();

    int getTotalRendererDroppedCount();

    @Nonnull
    UpscalerDiagnostics getUpscalerDiagnostics();

    @Nonnull
    VideoFragmentQualityCounter getVideoFragmentQualityCounter();

    int getVideoQualityCount();

    void initialize(@Nonnull EventDispatcher eventDispatcher, @Nonnull ContentSessionContext contentSessionContext);

    void registerDiagnosticUpdateListener(@Nonnull DiagnosticUpdateListener diagnosticUpdateListener);

    void shutdown();

    void unregisterDiagnosticUpdateListener(@Nonnull DiagnosticUpdateListener diagnosticUpdateListener);
}
