/*
 * Samples SYE player metrics on a fixed-rate schedule started in the constructor. Each sample goes
 * to every registered MetricsListener, together with the last seen bitrate and resolution, the
 * time since the previous sample and any video limitations. Video stream changes from the player
 * update the stored bitrate and resolution. Each change first triggers an extra sample, so the
 * outgoing rendition's interval is reported with its own values.
 */
package com.amazon.avod.playback.sye.statistics;

import android.os.SystemClock;

import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.util.SyeConfig;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.ISyeMetrics;
import com.valvovik.sye.syeClient.ISyePlayer;
import com.valvovik.sye.syeClient.playerListeners.IVideoTrackListener;
import com.valvovik.sye.syeClient.video.ISyeVideoLimitations;
import com.valvovik.sye.syeClient.video.ISyeVideoStreamInfo;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Measures playback statistics and notifies the listeners.
 */
public class MetricsNotifier extends SetListenerProxy<MetricsListener> implements IVideoTrackListener {
    public final ISyePlayer mPlayer;
    public final ISyeVideoLimitations mVideoCap;
    public final ScheduledExecutorService mExecutor;
    public final SyeConfig mSyeConfig;
    /**
     * elapsedRealtime millis of the last sample, seeded at construction so the first interval
     * covers the time since then.
     */
    public long lastUpdatedTimeStamp;
    public int lastBitrate;
    public VideoResolution lastVideoResolution;

    /**
     * Constructs a new MetricsNotifier.
     *
     * @param player    the player to use for measuring metrics
     * @param executor  executor that runs the periodic notification of the listeners
     * @param syeConfig source of the notification interval
     * @param videoCap  video limitations reported with the metrics
     */
    public MetricsNotifier(@Nonnull final ISyePlayer player,
                           @Nonnull final ScheduledExecutorService executor,
                           @Nonnull final SyeConfig syeConfig,
                           @Nonnull final ISyeVideoLimitations videoCap) {
        mPlayer = Preconditions.checkNotNull(player, "player");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mSyeConfig = Preconditions.checkNotNull(syeConfig, "syeConfig");
        mVideoCap = Preconditions.checkNotNull(videoCap, "videoCap");
        lastUpdatedTimeStamp = SystemClock.elapsedRealtime();

        // The first run waits one full interval and then repeats every interval; the period is
        // read from the config only here.
        executor.scheduleAtFixedRate(this::notifyMetrics,
                syeConfig.getStatisticsNotificationIntervalMillis(),
                syeConfig.getStatisticsNotificationIntervalMillis(),
                TimeUnit.MILLISECONDS);
    }

    public final void notifyMetrics() {
        final long currentTime = SystemClock.elapsedRealtime();
        // Time since the previous sample; for example, samples at 10,000 and 12,500 ms elapsed
        // give 2500.
        final int trackDurationMs = (int) (currentTime - lastUpdatedTimeStamp);
        lastUpdatedTimeStamp = currentTime;
        final ISyeMetrics metrics = mPlayer.getMetrics();
        // Limitations are queried for each listener, and a zero max bitrate or height is passed as
        // null. A max height of 1080 yields a 1920x1080 resolution.
        for (final MetricsListener listener : mListeners) {
            // The maximum resolution is derived from the maximum height assuming a 16:9 aspect ratio.
            listener.onMetricsAvailable(metrics,
                    lastBitrate,
                    trackDurationMs,
                    lastVideoResolution,
                    mVideoCap.getMaxBitrate() == 0 ? null : mVideoCap.getMaxBitrate(),
                    mVideoCap.getMaxHeight() == 0 ? null : new VideoResolution((int) (mVideoCap.getMaxHeight() * 1.7777777777777777),
                                                                               mVideoCap.getMaxHeight(),
                                                                               -1.0));
        }
    }

    @Override
    public void onVideoStreamChange(final ISyeVideoStreamInfo stream) {
        // Skips the sample on the first stream event, when no bitrate or resolution has been
        // recorded yet. Later events report the finished interval with the previous rendition's
        // values before those values are replaced.
        if (lastBitrate != 0 || lastVideoResolution != null) {
            notifyMetrics();
        }
        // A stream with the same bitrate and dimensions leaves the stored values unchanged.
        if (lastBitrate != stream.getBitrate() || lastVideoResolution == null
            || lastVideoResolution.getWidth() != stream.getWidth() || lastVideoResolution.getHeight() != stream.getHeight()) {
            // Video rendition changed.
            lastBitrate = stream.getBitrate();
            lastVideoResolution = new VideoResolution(stream.getWidth(), stream.getHeight(), -1.0);
        }
    }
}
