/*
 * Carries the ad break to start and, optionally, the seek target and seek start position that go
 * with it. Its type is always BEGIN_AD_BREAK.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.ads.AdBreak;

import java.util.Objects;

/**
 * Trigger that initiates playback of an ad break.
 * Optionally, this trigger can carry a Seek Target and SeekStartPosition.
 */
public class AdBreakTrigger implements Trigger<PlayerTriggerType> {
    public final AdBreak mAdBreak;
    public final TimeSpan mSeekTarget;
    public final TimeSpan mSeekStartPosition;

    /**
     * Used for a break reached without a seek: the break must be non-null (NullPointerException
     * otherwise), and both seek fields stay null.
     */
    public AdBreakTrigger(final AdBreak adBreak) {
        mAdBreak = Objects.requireNonNull(adBreak);
        mSeekTarget = null;
        mSeekStartPosition = null;
    }

    public AdBreakTrigger(final AdBreak adBreak, final TimeSpan seekTarget, final TimeSpan seekStartPosition) {
        mAdBreak = adBreak;
        mSeekTarget = seekTarget;
        mSeekStartPosition = seekStartPosition;
    }

    @Override
    public PlayerTriggerType getType() {
        return AdEnabledPlayerTriggerType.BEGIN_AD_BREAK;
    }
}
