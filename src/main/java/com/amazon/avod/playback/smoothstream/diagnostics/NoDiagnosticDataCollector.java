/*
 * Satisfies the collector interface without collecting anything. Lifecycle and listener calls do
 * nothing, numeric getters return zero, and the other getters return either a new empty TreeSet or
 * null. Listeners are never stored, so no update callbacks are ever sent.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.media.playback.util.LiveLookbackMetadata;
import com.amazon.avod.upscaler.UpscalerDiagnostics;

import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation that does nothing. To be used when diagnostic data collection is not supported.
 */
public class NoDiagnosticDataCollector implements DiagnosticDataCollector {
    @Override
    public void initialize(@Nonnull EventDispatcher eventDispatcher, @Nonnull ContentSessionContext context) {

    }

    @Override
    public void shutdown() {

    }

    @Override
    public void registerDiagnosticUpdateListener(@Nonnull DiagnosticUpdateListener listener) {

    }

    /**
     * Registration keeps nothing, so unregistering has nothing to remove.
     */
    @Override
    public void unregisterDiagnosticUpdateListener(@Nonnull DiagnosticUpdateListener listener) {

    }

    @Override
    public ContentSessionContext getContext() {
        // Returns null, as do the manifest refresh, CDN switch, aggregated, DRM, renderer, live
        // lookback, upscaler and fragment-quality getters, so callers need a null check for these.
        return null;
    }

    @Override
    public TreeSet<DiagnosticDataPoint> getDiagnosticDataPoints() {
        // Each call returns a fresh empty set, so a caller that adds to it does not change later
        // results. The buffering, error and quality score getters work the same way.
        return new TreeSet<>();
    }

    @Override
    public TreeSet<ManifestRefreshDataPoint> getManifestRefreshDataPoints() {
        return null;
    }

    @Override
    public TreeSet<CdnSwitchedDataPoint> getCdnSwitchedDataPoints() {
        return null;
    }

    @Override
    public long getPlayHeadInNanos() {
        // Zero here and in the other numeric getters means no data, so a caller that divides by a
        // count such as getVideoQualityCount must handle zero.
        return 0;
    }

    @Override
    public TreeSet<AggregatedDataPoint> getAggregatedDataPoints() {
        return null;
    }

    @Override
    public TreeSet<BufferingDataPoint> getBufferingDataPoints() {
        return new TreeSet<>();
    }

    @Override
    public TreeSet<ErrorDataPoint> getErrorDataPoints() {
        return new TreeSet<>();
    }

    @Override
    public int getBufferingCount() {
        return 0;
    }

    @Override
    public String getDrmScheme() {
        return null;
    }

    @Override
    public double getFramesPerSecond() {
        return 0.0D;
    }

    @Override
    public int getLastAudioBitrate() {
        return 0;
    }

    @Override
    public int getLastVideoBitrate() {
        return 0;
    }

    @Override
    public int getAudioQualityCount() {
        return 0;
    }

    @Override
    public int getVideoQualityCount() {
        return 0;
    }

    @Override
    public TreeSet<QualityScoreDataPoint> getQualityScoreDataPoints() {
        return new TreeSet<>();
    }

    @Override
    public double getMaxQualityScore() {
        return 0.0D;
    }

    @Override
    public String getRendererScheme() {
        return null;
    }
    
    @Override
    public LiveLookbackMetadata getLiveLookbackMetadata() {
        return null;
    }

    @Override
    public int getTotalDecoderDroppedCount() {
        return 0;
    }

    @Override
    public int getTotalRendererDroppedCount() {
        return 0;
    }

    @Nullable
    @Override
    public UpscalerDiagnostics getUpscalerDiagnostics() {
        return null;
    }

    @Override
    public VideoFragmentQualityCounter getVideoFragmentQualityCounter() {
        return null;
    }
}
