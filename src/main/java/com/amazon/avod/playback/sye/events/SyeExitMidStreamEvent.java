/*
 * Immutable pair of a fatal-reporting flag and a consumption id; the id is stored without a null
 * check, so it may be null.
 */
package com.amazon.avod.playback.sye.events;

public class SyeExitMidStreamEvent {
    public final boolean mReportFatal;
    public final String mConsumptionId;

    public SyeExitMidStreamEvent(final boolean reportFatal,
                                 final String consumptionId) {
        mReportFatal = reportFatal;
        mConsumptionId = consumptionId;
    }
}
