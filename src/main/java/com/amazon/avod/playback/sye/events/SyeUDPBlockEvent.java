/*
 * Immutable event that pairs a report-as-fatal flag with the consumption id of the blocked
 * playback.
 */
package com.amazon.avod.playback.sye.events;

/**
 * Posted when the Sye player could not start because UDP traffic is blocked. Nothing is checked
 * here, so consumptionId may be null.
 */
public class SyeUDPBlockEvent {
    /**
     * Listeners read both fields directly; the event decides nothing by itself.
     */
    public final boolean mReportFatal;
    public final String mConsumptionId;

    public SyeUDPBlockEvent(final boolean reportFatal,
                            final String consumptionId) {
        mReportFatal = reportFatal;
        mConsumptionId = consumptionId;
    }
}
