/*
 * Immutable record of a player error, a fatal-reporting flag and a consumption id. A missing error
 * throws NullPointerException at construction, while the consumption id is stored as given and may
 * be null.
 */
package com.amazon.avod.playback.sye.events;

import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError;

public class SyeFallbackMidStreamEvent {
    public final SyePlayerError mOriginalSyePlayerError;
    public final boolean mReportFatal;
    public final String mConsumptionId;

    public SyeFallbackMidStreamEvent(final SyePlayerError originalSyePlayerError,
                                     final boolean reportFatal,
                                     final String consumptionId) {
        Preconditions.checkNotNull(originalSyePlayerError, "syePlayerError");
        mOriginalSyePlayerError = originalSyePlayerError;

        mReportFatal = reportFatal;
        mConsumptionId = consumptionId;
    }
}
