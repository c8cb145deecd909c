/*
 * Watches renderer status events for frame drops and asks for a playback restart when too many bad
 * intervals pile up. Each enabled event is compared with the previous one. The elapsed time times
 * the manifest's maximum frame rate estimates the frames expected, and the growth in the
 * cumulative drop count gives the frames dropped. An interval whose drop percentage reaches the
 * configured limit is recorded in a sliding-window tracker. When the tracker's threshold is met, a
 * restart event is posted, a QoS information metric is sent and the window is cleared. Settings
 * come from a server-configurable singleton read when the evaluator is built.
 */
package com.amazon.avod.playback;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.media.playback.support.RendererPerformanceData;
import com.amazon.avod.media.playback.util.SlidingWindowEventTracker;
import com.amazon.avod.playback.event.playback.StatusEvent;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.qos.internal.metrics.QoSMetric;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Issues warnings and requests a playback restart when the player has not been performing
 * well. Currently the Evaluator only detects anomalous frame drop situations.
 */
public class AutoEvalPlayerPerformanceEvaluator {
    
    
    public final PlaybackEventTransport mPlaybackEventBus;
    /**
     * Not set by the constructor; this field and mPlaybackSessionContext must be assigned before
     * processPerformanceData runs, since the enable check dereferences both.
     */
    public PlaybackSessionResources mPlaybackSessionResources;
    public PlaybackSessionContext mPlaybackSessionContext;
    public final SlidingWindowEventTracker mFrameDropTracker;
    /**
     * Baseline from the last enabled event; it is null until one has been processed, so the first
     * event only sets the baseline.
     */
    @Nullable public TimeSpan mLastEventTimeStamp = null;
    /**
     * Cumulative drop count at the last baseline; the next interval's drops are the difference
     * from it.
     */
    public int mLastTotalFrameDropCount = 0;
    public final float mFrameDropDetectionPercentage;
    public final boolean mIsAutoEvalPlayerPerformanceEvaluatorEnabled;
    public final AutoEvalPlayerPerformanceEvaluatorConfig mConfig;

    /**
     * Config values are read once here, so later changes to them don't affect this instance.
     */
    public AutoEvalPlayerPerformanceEvaluator(@Nonnull final PlaybackEventTransport playbackEventBus) {
        Preconditions.checkNotNull(playbackEventBus, "playbackEventBus");
        mPlaybackEventBus = playbackEventBus;
        mConfig = AutoEvalPlayerPerformanceEvaluatorConfig.INSTANCE;
        mFrameDropTracker = new SlidingWindowEventTracker(
                mConfig.mFrameDropWindowLength.getValue(), mConfig.mFrameDropWindowThreshold.getValue());
        mFrameDropDetectionPercentage = mConfig.mFrameDropDetectionPercentage.getValue();
        mIsAutoEvalPlayerPerformanceEvaluatorEnabled = mConfig.mIsAutoEvalPlayerPerformanceEvaluatorEnabled.getValue();
    }

    public void processPerformanceData(@Nonnull final StatusEvent statusEvent) {
        Preconditions.checkNotNull(statusEvent, "statusEvent");
        // Evaluation runs only for non-live content with a video spec, on the two MediaCodec
        // schemes, with auto scheme resolution on and a hardware-accelerated scheme available.
        final boolean isEnabled  = mIsAutoEvalPlayerPerformanceEvaluatorEnabled
                && mPlaybackSessionResources.getRendererSchemeController().isAutoSchemeResolutionEnabled()
                && mPlaybackSessionResources.getRendererSchemeController().isHardwareAcceleratedSchemeAvailable(false)
                && (this.mPlaybackSessionContext.getRendererSchemeType() == RendererSchemeType.MEDIACODEC_MEDIADRM
                    || this.mPlaybackSessionContext.getRendererSchemeType() == RendererSchemeType.MEDIACODEC_SOFTWAREPLAYREADY)
                && (this.mPlaybackSessionContext.getVideoSpec() != null)
                && (!this.mPlaybackSessionContext.getVideoSpec().isLiveStream());
        
        // Returning here also leaves the baseline untouched, so the next enabled event measures
        // from the last enabled one.
        if (!isEnabled) {
            return;
        }
        final TimeSpan currentEventTimeStamp = statusEvent.mEventTimeStamp;
        final RendererPerformanceData rendererPerformanceData = statusEvent.mRendererPerformanceData;

        // There is no previous timestamp for the first status event.
        if (mLastEventTimeStamp != null && 
            mPlaybackSessionContext != null &&
            mPlaybackSessionContext.getContentSession() != null) {
                
                final long durationBetweenEvents = currentEventTimeStamp.getTotalMilliseconds() - mLastEventTimeStamp.getTotalMilliseconds();
                final StreamIndex videoStreamIndex = mPlaybackSessionContext.getContentSession().getContext().mManifest.getVideoStream();
                if (videoStreamIndex != null) {
                    // The manifest's maximum frame rate serves as the expected frames per second.
                    final float contentFrameRate = videoStreamIndex.getMaxFrameRate();

                    // Check for DBZ.
                    if (durationBetweenEvents > 0 && contentFrameRate > 0) {
                        // Example: events 1000 ms apart at 30 fps give 30 expected frames; if the
                        // total drop count rises from 10 to 14, that is 4 dropped, and 400 / 30 =
                        // 13.3 percent, which reaches the default 10.
                        final float durationBetweenEventsInSeconds = (float) durationBetweenEvents / 1000;

                        final float numFramesProcessed = durationBetweenEventsInSeconds * contentFrameRate;
                        
                        // Check for DBZ.
                        if (Math.signum(numFramesProcessed) != 0) {
                            final int numFramesDropped = rendererPerformanceData.getTotalRenderDropNum() - mLastTotalFrameDropCount;
                            // The int product numFramesDropped * 100 is formed first, then divided
                            // by the float frame count.
                            final float percentFramesDropped = numFramesDropped * 100 / numFramesProcessed;
                            
                            if (percentFramesDropped >= mFrameDropDetectionPercentage) {
                                final String debugMsg = String.format(Locale.US,
                                        "AutoEvalPlayerPerformanceEvaluator detected frame drop anomaly " +
                                        "MaxContentFrameRate: %s PercentFramesDropped: %s FrameDropDetectionPercentage: %s " +
                                        "Dropped/Processed: %s/%s LastDecodedBitrate: %s", contentFrameRate,
                                        percentFramesDropped, mFrameDropDetectionPercentage,
                                        numFramesDropped, numFramesProcessed,
                                        rendererPerformanceData.getLastDecodedSampleBitrate());
                                DLog.warnf(debugMsg);
                                // Recorded with TimeSpan.now() rather than the status event's own
                                // timestamp.
                                mFrameDropTracker.recordEvent(TimeSpan.now());
                            }
                        }
                    }

                    // Checked on every event that gets this far, whether or not this one recorded
                    // an anomaly; the defaults are 40 anomalies within 30 seconds.
                    if (mFrameDropTracker.isEventCountGreaterThanOrEqualToThreshold()) {
                        final String debugMsg = String.format(Locale.US,
                                "AutoEvalPlayerPerformanceEvaluator frame drop threshold breached " +
                                "windowLength: %s windowThreshold: %s FrameDropDetectionPercentage: %s",
                                mConfig.mFrameDropWindowLength.getValue(),
                                mConfig.mFrameDropWindowThreshold.getValue(), mFrameDropDetectionPercentage);
                        DLog.warnf(debugMsg);
                        // The last rendered position in milliseconds is passed as both position
                        // arguments of the restart event.
                        final long lastRenderedPositionMillis =
                                TimeUnit.NANOSECONDS.toMillis(statusEvent.mLastRenderedTimestampInNanoseconds);
                        mPlaybackEventBus.postEvent(
                                new PlaybackRestartEvent(PlaybackRestartEvent.PLAYER_AUTO_EVAL_POOR_PLAYER_PERFORMANCE,
                                        lastRenderedPositionMillis,
                                        lastRenderedPositionMillis,
                                        null,
                                        null,
                                        null,
                                        false,
                                        null,
                                        debugMsg));
                        // Carries the same message as the restart event, reported with zero
                        // duration.
                        mPlaybackSessionResources.getEventReporter().mPlaybackReporterView.reportMetric(
                                QoSMetric.Information.toString(),
                                "PlayerAutoEvalPoorPlayerPerformance",
                                TimeSpan.ZERO,
                                debugMsg,
                                null);

                        // Clear the window after requesting a restart.
                        mFrameDropTracker.mEventTimeStamps.clear();
                    }
                }
        }
        
        // The baseline advances on every enabled event, including the first one and ones whose
        // manifest has no video stream.
        mLastEventTimeStamp = currentEventTimeStamp;
        mLastTotalFrameDropCount = rendererPerformanceData.getTotalRenderDropNum();
    }

    public static class AutoEvalPlayerPerformanceEvaluatorConfig extends MediaConfigBase {
        public static final AutoEvalPlayerPerformanceEvaluatorConfig INSTANCE = new AutoEvalPlayerPerformanceEvaluatorConfig();

        public final ConfigurationValue<Boolean> mIsAutoEvalPlayerPerformanceEvaluatorEnabled;
        public final TimeConfigurationValue mFrameDropWindowLength;
        public final ConfigurationValue<Integer> mFrameDropWindowThreshold;
        public final ConfigurationValue<Float> mFrameDropDetectionPercentage;

        /**
         * All four values are server-configurable; the defaults are enabled, a 30-second window,
         * 40 anomalies and 10 percent.
         */
        private AutoEvalPlayerPerformanceEvaluatorConfig() {
            mIsAutoEvalPlayerPerformanceEvaluatorEnabled = newBooleanConfigValue(
                    "playback_isAutoEvalPlayerPerformanceEvaluatorEnabled",
                    true,
                    ConfigType.SERVER);
            
            mFrameDropWindowLength = newTimeConfigurationValue(
                    "playback_frameDropWindowLength",
                    TimeSpan.fromSeconds(30.0),
                    TimeUnit.SECONDS,
                    ConfigType.SERVER);
            
            mFrameDropWindowThreshold = newIntConfigValue(
                    "playback_frameDropWindowThreshold",
                    40,
                    ConfigType.SERVER);

            mFrameDropDetectionPercentage = newFloatConfigValue(
                    "playback_frameDropDetectionPercentage",
                    10.0f,
                    ConfigType.SERVER);
        }

    }

}
