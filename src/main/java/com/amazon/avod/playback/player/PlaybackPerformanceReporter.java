package com.amazon.avod.playback.player;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.support.RendererPerformanceData;
import com.amazon.avod.media.playback.support.RendererPerformanceEventListener;
import com.amazon.avod.playback.PlaybackPerformanceReport;
import com.amazon.avod.playback.PlaybackPerformanceReport.PlaybackPerformanceSeverity;
import com.amazon.avod.playback.event.playback.PlaybackPerformanceEvent;
import com.amazon.avod.util.DLog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Collects renderer performance samples over a sliding analysis window and posts a
 * {@link PlaybackPerformanceEvent} on the event transport when the accumulated value
 * crosses one of the configured severity thresholds.
 */
public class PlaybackPerformanceReporter implements RendererPerformanceEventListener {
    /**
     * Guards mSamples and mSamplesValue, which are read and changed together on every report from
     * the renderer.
     */
    public final Object mSync = new Object();
    public final PlaybackPerformanceConfig mPlaybackPerformanceConfig;
    public final PlaybackEventTransport mEventTransport;
    /**
     * Samples are kept in arrival order, oldest first, so pruning can stop at the first sample
     * still inside the window.
     */
    public final LinkedList<PerformanceSample> mSamples;
    /**
     * Running total of mSamples; every add to or remove from the list must adjust it by the same
     * sample value.
     */
    public double mSamplesValue;

    /**
     * Construct an instance of this class with configuration for performance and event reporting.
     * @param eventTransport event bus to report performance problems
     */
    public PlaybackPerformanceReporter(final PlaybackEventTransport eventTransport) {
        mPlaybackPerformanceConfig = PlaybackPerformanceConfig.INSTANCE;
        mEventTransport = eventTransport;
        mSamples = new LinkedList<PerformanceSample>();
        mSamplesValue = 0;
    }

    /**
     * calculate performance coefficient of a give sample data
     * @param performanceData the sampling from render
     * @return the calculated performance coefficient
     */
    public final float getSampleValue(final RendererPerformanceData performanceData) {
        // Weighted sum of the renderer counters. For example, 3 source drops at coefficient 2 plus
        // 1 jitter at coefficient 0.5 gives 6.5.
        float sampleValue = performanceData.getSourceDropNum() * mPlaybackPerformanceConfig.getSourceDropCoefficient();
        sampleValue += performanceData.getCodecDropNum() * mPlaybackPerformanceConfig.getCodecDropCoefficient();
        sampleValue += performanceData.getRenderDropNum() * mPlaybackPerformanceConfig.getRenderDropCoefficient();
        sampleValue += performanceData.getSourceTimeNum() * mPlaybackPerformanceConfig.getSourceTimeCoefficient();
        sampleValue += performanceData.getCodecTimeNum() * mPlaybackPerformanceConfig.getCodecTimeCoefficient();
        sampleValue += performanceData.getRenderTimeNum() * mPlaybackPerformanceConfig.getRenderTimeCoefficient();
        sampleValue += performanceData.getJitterNum() * mPlaybackPerformanceConfig.getJitterNumCoefficient();
        return sampleValue;
    }

    @Override
    public void onLowPerformanceReported(final RendererPerformanceData rendererPerformanceData) {
        // Captured once so pruning, the reporting check and the report timestamp all use the same
        // instant.
        final TimeSpan now = TimeSpan.now();
        PlaybackPerformanceSeverity severityReported = PlaybackPerformanceSeverity.NONE;
        String performanceProblemDescription = "";
        String analysisInformation = "";
        synchronized (mSync) {
            final TimeSpan currentTime;
             /// Upper bound of the performance windows to measure playback performance
            currentTime = mPlaybackPerformanceConfig.mPerformanceAnalysisWindow.getValue();
            final float sampleValue = getSampleValue(rendererPerformanceData);

            // samples without any performance impact are ignored
            if (sampleValue != 0) {
                TimeSpan relativeTime = null;
                // severe problem and source of the problem were detected
               if (sampleValue >= mPlaybackPerformanceConfig.getSinglePerfSampleThreshold()) {
                    severityReported = PlaybackPerformanceSeverity.CRITICAL;
                    analysisInformation = String.format(Locale.US, "%s Performance analysis window in milliseconds: %d", "Critical performance problems - the content has constant dropped frames, large intra-frame delays, audio and video synchronization issues. The playback is not watchable.", mPlaybackPerformanceConfig.getPerformanceSamplingFrequency().getTotalMilliseconds());
                    performanceProblemDescription = "Critical performance issue detected.";
                } else {
                    // Only samples below the single-sample threshold enter the window; a critical
                    // single sample is reported directly and leaves relativeTime null.
                    final PerformanceSample sample = new PerformanceSample(sampleValue, now);
                    // Clear any old samples that are outside the length of the window.
                    Iterator<PerformanceSample> sampleIterator = mSamples.iterator();
                    while (sampleIterator.hasNext()) {
                        PerformanceSample nextSample = sampleIterator.next();
                        // A sample stays while its time plus the window is not before now. With a
                        // 10s window, a sample at 3s is kept at 12s and dropped at 14s. The first
                        // kept sample becomes relativeTime, the oldest sample in the window.
                        if (TimeSpan.add(nextSample.mSampleTime, currentTime).compareTo(now) >= 0) {
                            relativeTime = nextSample.mSampleTime;
                            break;
                        }
                        else {
                            sampleIterator.remove();
                            // Keeps the running total equal to the sum of the remaining samples.
                            mSamplesValue -= nextSample.getSampleValue();    
                        }
                    }
                    // Add the new sample.
                    mSamples.add(sample);
                    // Added after pruning, so the total covers only samples inside the window,
                    // including this one.
                    mSamplesValue += sample.getSampleValue();

                    // Critical is checked before major so the highest threshold crossed decides
                    // the severity.
                    if (mSamplesValue >= mPlaybackPerformanceConfig.getMinorPerfThreshold()) {
                        if (mSamplesValue >= mPlaybackPerformanceConfig.getCriticalPerfThreshold()) {
                            severityReported = PlaybackPerformanceSeverity.CRITICAL;
                            performanceProblemDescription = "Critical performance issue detected during the performance analysis timespan.";
                        } else if (mSamplesValue >= mPlaybackPerformanceConfig.getMajorPerfThreshold()) {
                            severityReported = PlaybackPerformanceSeverity.MAJOR;
                            performanceProblemDescription = "Major performance issue detected during the performance analysis timespan.";
                        } else {
                            severityReported = PlaybackPerformanceSeverity.MINOR;
                            performanceProblemDescription = "Minor performance issue detected during the performance analysis timespan.";
                        }
                        analysisInformation = String.format(Locale.US, "%s Performance analysis window in milliseconds: %d", severityReported.mDescription, currentTime.getTotalMilliseconds());
                    }
                }
                if (severityReported != PlaybackPerformanceSeverity.NONE) {
                    // Get the remaining time to due current window boundary
                    final TimeSpan remainingTime = TimeSpan.difference(currentTime, mPlaybackPerformanceConfig.getPerformanceSamplingFrequency());
                    // If the current severity is equal to critical, report it without further checking
                    // If the current window is still outside its maximum window length,
                    // or the window has expired but it's time to send the current sample the listener, do so.
                    if (severityReported == PlaybackPerformanceSeverity.CRITICAL || new TimeSpan((relativeTime == null ? now : relativeTime).mTimeNanoSeconds + remainingTime.mTimeNanoSeconds).compareTo(now) <= 0) {
                        // mSync is already held here; Java monitors are reentrant, so this does
                        // not block.
                        synchronized (mSync) {
                            // Old samples are about to expire anyway, might be best to start a new window from here.
                            // if everything else fails, clear all of our samples to avoid spamming
                            mSamples.clear();
                            mSamplesValue = 0;
                        }
                        DLog.logf("Reporting performance %s degradation", severityReported);
                        // Posted while mSync is held, so reports leave in the same order as their
                        // window checks.
                        mEventTransport.postEvent(new PlaybackPerformanceEvent(now,
                                new PlaybackPerformanceReport(now, severityReported, performanceProblemDescription, analysisInformation)));
                    }
                }
            }
        }
    }

    /**
     * POJO class to represent a performance sample
     */
    public static class PerformanceSample {
        /**
         * Fixed at construction; mSampleTime is what the window pruning compares against.
         */
        public final float mSampleValue;
        public final TimeSpan mSampleTime;

        public PerformanceSample(final float sampleValue, final TimeSpan sampleTime) {
            mSampleValue = sampleValue;
            mSampleTime = sampleTime;
        }

        public float getSampleValue() {
            return mSampleValue;
        }
    }
}
