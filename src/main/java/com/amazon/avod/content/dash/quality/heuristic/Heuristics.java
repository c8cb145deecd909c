/*
 * Defines what a heuristics engine offers a content session. It is set up with callbacks and a
 * session context, then receives download results, buffer and playback state changes and stream
 * choices, and is paused and resumed either per stream type or as a whole before it is released.
 * It also exposes its configs, algorithm and state as a ByteBuffer, along with running averages
 * and deviations for bandwidth and latency.
 */
package com.amazon.avod.content.dash.quality.heuristic;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.urlvending.QoeConfigInterface;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

public interface Heuristics {

    public void initialize(
            @Nonnull final HeuristicsCallbacks heuristicsCallbacks,
            @Nonnull final ContentSessionContext contentSessionContext) throws ContentException;

    /**
     * Stream type is a plain int. Units follow the parameter names: bitrate in bits per second,
     * size in bytes, and times in milliseconds.
     */
    public void reportDownloadProgress(
            final int streamType,
            final int bitrateBitsPerSecond,
            final long downloadSizeBytes,
            final long elapsedTimeMillis,
            final long latencyMillis,
            @Nonnull final DownloadStatus downloadStatus,
            final long playbackPositionMills) throws ContentException;

    public void bufferStateChanged() throws ContentException;

    public void setStreamIndex(final int streamType, final int streamId) throws ContentException;

    public void setStreamHandle(final int streamType, final long handle) throws ContentException;

    public void onPlaybackStateChange(final HeuristicsPlaybackState playbackState);

    /**
     * The int overloads act on one stream type, while the overloads that take no argument act
     * without naming a stream type.
     */
    public void resume(final int streamType) throws ContentException;

    public void pause(final int streamType) throws ContentException;

    public void resume() throws ContentException;

    public void pause() throws ContentException;

    public @Nonnull StreamBehavior getStreamBehavior();

    public String getSettingsId();

    public float getVersionInfo();

    public void release() throws ContentException;

    public @Nonnull ByteBuffer getState() throws ContentException;

    public long getBandwidthAverageBytesPerSecond();

    public long getLatencyAverageMillis();

    public HeuristicAlgorithm getAlgorithm();

    public DownloadConfig getDownloadConfig();

    public HeuristicsPlaybackConfig getHeuristicsPlaybackConfig();

    public QoeConfigInterface getQoeConfig();

    public long getBandwidthPredictionErrorAvgBytesPerSecond();

    public long getBandwidthStandardDeviationBytesPerSecond();

    public long getLatencyStandardDeviationMillis();
}
