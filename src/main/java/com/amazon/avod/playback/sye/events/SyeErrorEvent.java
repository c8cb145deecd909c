/*
 * Carries a player error, its message, whether it should be reported as fatal, and a consumption
 * id. A null error or message throws NullPointerException at construction, while the consumption
 * id is stored without a check and may be null.
 */
package com.amazon.avod.playback.sye.events;

import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError;

public class SyeErrorEvent {
    public final SyePlayerError mSyePlayerError;
    public final String mErrorMessage;
    public final boolean mReportFatal;
    public final String mConsumptionId;

    public SyeErrorEvent(final SyePlayerError syePlayerError,
                         final String errorMessage,
                         final boolean reportFatal,
                         final String consumptionId) {
        Preconditions.checkNotNull(syePlayerError, "syePlayerError");
        mSyePlayerError = syePlayerError;

        Preconditions.checkNotNull(errorMessage, "errorMessage");
        mErrorMessage = errorMessage;

        mReportFatal = reportFatal;
        mConsumptionId = consumptionId;
    }
}
