/*
 * Turns each metrics callback into a BitstreamEvent and posts it on the event bus. The factory
 * builds the event from the metrics, the vending machine's current SYE domain, and the bitrate,
 * duration and resolution figures. Any exception while building or posting is logged and
 * swallowed, so a failed report drops only that one sample. This matters for callers running on a
 * fixed-rate schedule, where an escaping exception would stop all later runs.
 */
package com.amazon.avod.playback.sye.statistics;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.playback.sye.SyeDomainVendingMachine;
import com.amazon.avod.playback.sye.events.BitstreamEvent;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.ISyeMetrics;

import javax.annotation.Nonnull;

/**
 * AloysiusMetricsListener posts SYE metrics as bitstream events on the event bus.
 */
public class AloysiusMetricsListener implements MetricsListener {
    public final EventDispatcher mEventBus;
    public final SyeDomainVendingMachine mSyeDomainVendingMachine;
    public final BitstreamEvent.Factory mBitstreamFactory = new BitstreamEvent.Factory();

    /**
     * Creates a new AloysiusMetricsListener.
     *
     * @param eventBus               the event bus to dispatch events
     * @param syeDomainVendingMachine source of the current SYE domain
     */
    public AloysiusMetricsListener(@Nonnull final EventDispatcher eventBus, @Nonnull final SyeDomainVendingMachine syeDomainVendingMachine) {
        mEventBus = Preconditions.checkNotNull(eventBus, "eventBus");
        mSyeDomainVendingMachine = Preconditions.checkNotNull(syeDomainVendingMachine, "syeDomainVendingMachine");
    }

    @Override
    public void onMetricsAvailable(final ISyeMetrics metrics,
                                   final int bitrate,
                                   final int durationMilliseconds,
                                   final VideoResolution currentResolution,
                                   final Integer xrayMaxBitrate,
                                   final VideoResolution xrayMaxResolution) {
        try {
            BitstreamEvent bitstreamEvent = mBitstreamFactory.fromMetrics(metrics,
                    mSyeDomainVendingMachine.currentSyeDomain(),
                    bitrate,
                    durationMilliseconds,
                    currentResolution,
                    xrayMaxBitrate,
                    xrayMaxResolution);
            // Reached only if the factory succeeds; a failure while building skips the post
            // entirely.
            mEventBus.postEvent(bitstreamEvent);
        } catch (final Exception e) {
            DLog.warnf("Skip reporting and swallow error %s", e.getMessage());
        }
    }
}
