/*
 * Turns each statistics string from the SYE player into a bitstream event, tagged with the SYE
 * domain current at that moment, and posts it to the event dispatcher. Any failure while building
 * or posting the event is logged and dropped, so a malformed statistics string never reaches the
 * caller.
 */
package com.amazon.avod.playback.sye.statistics;

import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.playback.sye.SyeDomainVendingMachine;
import com.amazon.avod.playback.sye.events.BitstreamEvent;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

/**
 * A statistics listener that posts bitstream events built from SYE statistics to the event bus.
 */
public class AloysiusStatisticsListener implements StatisticsListener {

    public final EventDispatcher mEventBus;
    public final BitstreamEvent.Factory mBitstreamFactory;
    public final SyeDomainVendingMachine mSyeDomainVendingMachine;

    public AloysiusStatisticsListener(
            final EventDispatcher eventBus,
            final SyeDomainVendingMachine syeDomainVendingMachine) {

        mBitstreamFactory = new BitstreamEvent.Factory();

        Preconditions.checkNotNull(eventBus, "eventBus");
        mEventBus = eventBus;

        Preconditions.checkNotNull(syeDomainVendingMachine, "syeDomainVendingMachine");
        mSyeDomainVendingMachine = syeDomainVendingMachine;
    }

    @Override
    public void onStatisticsAvailable(final String statistics) {
        try {
            // The domain is read on every call, so each event carries the domain in effect when
            // its statistics arrived, not the one in effect when this listener was built.
            final BitstreamEvent bitstreamEvent = mBitstreamFactory.fromStatistics(
                    statistics, mSyeDomainVendingMachine.currentSyeDomain());

            mEventBus.postEvent(bitstreamEvent);
        } catch (final Exception ex) {
            // Reporting is best effort, so any error is logged and swallowed.
            DLog.warnf("Skip reporting and swallow error %s", ex.getMessage());
        }
    }
}
