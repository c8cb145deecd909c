/*
 * Turns SYE playback events and periodic SYE metrics into Sonar client SDK events and reports
 * them. The constructor waits for media system initialization, then takes the SDK and Sonar config
 * from the media system singleton. The two Guava @Subscribe handlers map playback-start and
 * buffer-start events, while onMetricsAvailable maps metrics callbacks. Every report sits in the
 * same try/catch, so a failing SDK call is logged by event class name instead of reaching the
 * caller. Packet counters from one metrics callback are kept in fields and sent as the previous
 * values with the next one.
 */
package com.amazon.avod.playback.sye.statistics.sonar;

import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.event.SingleThreadedEventDispatcher;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.event.playback.BufferStartEvent;
import com.amazon.avod.playback.sye.SyeDomainVendingMachine;
import com.amazon.avod.playback.sye.events.SyePlaybackStartEvent;
import com.amazon.avod.playback.sye.statistics.MetricsListener;
import com.amazon.avod.sonarclientsdk.SonarClientSDK;
import com.amazon.avod.sonarclientsdk.SonarEvent;
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface;
import com.amazon.avod.sonarclientsdk.event.PlaybackStartedEvent;
import com.amazon.avod.sonarclientsdk.event.SyeMetricsEvent;
import com.amazon.avod.sonarclientsdk.event.UnexpectedRebufferEvent;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.valvovik.sye.syeClient.ISyeMetrics;

import java.util.concurrent.TimeUnit;

public class SonarSyeEventAdapter implements MetricsListener {
    public boolean mIsEnabled = false;
    public boolean mIsInitialized = false;
    public boolean mIsEnabledOnSye = false;

    // metrics properties
    public SonarClientSDK mSonarClientSDK;
    public SonarConfigInterface mSonarConfig;
    public final SyeDomainVendingMachine mSyeDomainVendingMachine;
    /**
     * Packet-loss count from the last metrics callback, sent with the next event as its previous
     * value; it starts at 0, so the first event's previous value is 0.
     */
    public long prevSyeEventPacketsLost = 0;
    /**
     * Packets-received count from the last metrics callback, paired with the current count in the
     * same way as the loss counter above.
     */
    public long prevSyeEventPacketsReceived = 0;

    public SingleThreadedEventDispatcher mEventBus;
    public VideoSpecification mVideoSpecification;

    public SonarSyeEventAdapter(SyeDomainVendingMachine syeDomainVendingMachine) {
        final SonarClientSDK sonarClientSDK = MediaSystem.Holder.sInstance.getSonarClientSDK();
        final MediaSystem mediaSystem = MediaSystem.Holder.sInstance;
        // Blocks on the media system's initialization latch, ignoring interrupts, so the Sonar
        // config is read only after initialization has finished.
        mediaSystem.mInitializationLatch.waitOnInitializationUninterruptibly();
        final SonarConfigInterface sonarConfig = mediaSystem.mSonarConfig;

        Preconditions.checkNotNull(sonarClientSDK, "sonarClientSDK");
        mSonarClientSDK = sonarClientSDK;
        Preconditions.checkNotNull(sonarConfig, "sonarConfig");
        this.mSonarConfig = sonarConfig;
        Preconditions.checkNotNull(syeDomainVendingMachine, "syeDomainVendingMachine");
        mSyeDomainVendingMachine = syeDomainVendingMachine;
    }

    @Subscribe
    public void handlePlaybackStartEvent(SyePlaybackStartEvent syePlaybackStartEvent) {
        final long eventCalenderEpoch =
                syePlaybackStartEvent.mEpochTimeStamp.mTimeNanoSeconds;
        // The session id is the consumption id of whichever SYE domain is current when the event
        // arrives.
        final String sessionId = mSyeDomainVendingMachine.currentSyeDomain().consumptionId;
        final String titleId = mVideoSpecification.mTitleId;

        // A null title id is replaced by the literal "TitleId", so the event always carries a
        // non-null title.
        final PlaybackStartedEvent playbackStartedEvent =
            new PlaybackStartedEvent(sessionId, titleId != null ? titleId : "TitleId",
                        true, eventCalenderEpoch);

        try {
            mSonarClientSDK.reportEvent(playbackStartedEvent);
        } catch (Exception e) {
            logError(playbackStartedEvent);
        }
    }

    @Subscribe
    public void handleUnexpectedRebufferEvent(BufferStartEvent bufferStartEvent) {
        // The buffer start's nanosecond timestamp is the only value taken from the event; the
        // rebuffer type is UNKNOWN and all flags and counts are fixed at false or 0.
        final long eventCalenderEpoch = bufferStartEvent.mEpochTimeStamp.mTimeNanoSeconds;
        final UnexpectedRebufferEvent unexpectedRebufferEvent = new UnexpectedRebufferEvent(
                eventCalenderEpoch,
                UnexpectedRebufferEvent.RebufferType.UNKNOWN,
                false, false,
                0, 0, 0, 0,
                0, 0, 0);

        try {
            mSonarClientSDK.reportEvent(unexpectedRebufferEvent);
        } catch (Exception e) {
            logError(unexpectedRebufferEvent);
        }
    }

    /**
     * Logs only the event's simple class name; the caught exception is not passed in.
     */
    public void logError(SonarEvent sonarEvent) {
        DLog.errorf("SonarSyeEventAdapter: Error reporting event of class %s", sonarEvent.getClass()
                .getSimpleName());
    }

    @Override
    public void onMetricsAvailable(final ISyeMetrics syeMetrics,
                                   final int virtualDisplayWidth,
                                   final int virtualDisplayHeight,
                                   final VideoResolution requestedResolution,
                                   final Integer averageBitratePlusOverhead,
                                   final VideoResolution currentResolution) {
        // A null metrics object produces no event and leaves the previous counters unchanged.
        if (syeMetrics == null) {
            return;
        }

        // The timestamp is wall-clock time when the metrics arrive, not a value from the metrics
        // object; milliseconds are scaled to nanoseconds, e.g. 1,500 ms becomes 1,500,000,000 ns,
        // matching the nanosecond timestamps of the other events.
        long eventInstantNanos =
                TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());

        SyeMetricsEvent syeMetricsEvent = new SyeMetricsEvent(
                eventInstantNanos,
                syeMetrics.getPacketsLost(),
                prevSyeEventPacketsLost,
                syeMetrics.getPacketsReceived(),
                prevSyeEventPacketsReceived,
                syeMetrics.getRoundtripMillis(),
                syeMetrics.getBitrateTotal(),
                syeMetrics.getVideoDivergenceMillis(),
                syeMetrics.getEgressEndpoint(),
                syeMetrics.getBytesReceived()
        );

        try{
            mSonarClientSDK.reportEvent(syeMetricsEvent);
        } catch (Exception e) {
            logError(syeMetricsEvent);
        }

        // Updated after reporting even when reporting threw, so each event's previous values come
        // from the preceding callback; e.g. loss counts 5 then 8 give events with (5, 0) then (8,
        // 5).
        prevSyeEventPacketsLost = syeMetrics.getPacketsLost();
        prevSyeEventPacketsReceived = syeMetrics.getPacketsReceived();
    }
}
