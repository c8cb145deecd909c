/*
 * Records a switch of content delivery network at a timestamp, with the old and new network names
 * and the failover rule id tied to the switch.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.media.TimeSpan;

import javax.annotation.Nonnull;

public class CdnSwitchedDataPoint extends DataPoint {
    @Nonnull
    public final String mFailoverRuleId;
    @Nonnull
    public final String mNewCdn;
    @Nonnull
    public final String mOldCdn;

    public CdnSwitchedDataPoint(@Nonnull TimeSpan timeStamp, @Nonnull String oldCdn, @Nonnull String newCdn, @Nonnull String failoverRuleId) {
        super(timeStamp);
        this.mOldCdn = oldCdn;
        this.mNewCdn = newCdn;
        this.mFailoverRuleId = failoverRuleId;
    }
}
