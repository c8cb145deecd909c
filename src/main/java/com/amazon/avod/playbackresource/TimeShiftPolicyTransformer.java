/*
 * Holds four time-shift control flags, seeded from the TimeShiftPolicyConfig singleton. A
 * response's TimeShift section can override the pause, forward-seek and backward-seek flags. The
 * player-control flag comes only from config and gates the other three in their getters, so a
 * response can enable pause or seek only while config enables player control. transform mutates
 * the instance and returns it, so the getters reflect the last section applied.
 */
package com.amazon.avod.playbackresource;

import com.amazon.atvplaybackresource.TimeShift;
import com.amazon.atvplaybackresource.TimeShiftChild;
import com.amazon.avod.media.framework.config.TimeShiftPolicyConfig;
import com.google.common.base.Optional;

import javax.annotation.Nullable;

public class TimeShiftPolicyTransformer {

    public boolean mIsPlayerControlEnabled;
    public boolean mIsPlayPauseControlEnabled;
    public boolean mIsSeekBackwardEnabled;
    public boolean mIsSeekForwardEnabled;

    public TimeShiftPolicyTransformer() {
        final TimeShiftPolicyConfig timeShiftPolicyConfig = TimeShiftPolicyConfig.getInstance();
        mIsPlayerControlEnabled = timeShiftPolicyConfig.isPlayerControlEnabled();
        mIsPlayPauseControlEnabled = timeShiftPolicyConfig.isPlayPauseEnabled();
        mIsSeekBackwardEnabled = timeShiftPolicyConfig.isSeekBackwardEnabled();
        mIsSeekForwardEnabled = timeShiftPolicyConfig.isSeekForwardEnabled();
    }

    public final ControlPolicy transformPolicy(@Nullable final TimeShiftChild child) {
        // An absent child means enabled; a present child with no enabled value also means true.
        // Only an explicit false disables the control.
        return (child != null) ? new ControlPolicy(child.enabled.or(true)) : new ControlPolicy();
    }

    public TimeShiftPolicyTransformer transform(final Optional<TimeShift> timeShift) {
        // An absent timeShift leaves all three flags as they were, from config or from an earlier
        // call.
        if (timeShift.isPresent()) {
            final boolean isPauseControlEnabled = transformPolicy(timeShift.get().pause.orNull()).isEnabled();
            final boolean isForwardSeekControlEnabled = transformPolicy(timeShift.get().forward.orNull()).isEnabled();
            final boolean isBackwardSeekControlEnabled = transformPolicy(timeShift.get().backward.orNull()).isEnabled();
            mIsPlayPauseControlEnabled = isPauseControlEnabled;
            mIsSeekForwardEnabled = isForwardSeekControlEnabled;
            mIsSeekBackwardEnabled = isBackwardSeekControlEnabled;
        }
        return this;
    }

    public boolean isPlayPauseControlEnabled() {
        // Example: with config player control false and a response pause of true, the result is
        // false.
        return mIsPlayerControlEnabled && mIsPlayPauseControlEnabled;
    }

    public boolean isSeekBackwardEnabled() {
        return mIsPlayerControlEnabled && mIsSeekBackwardEnabled;
    }

    public boolean isSeekForwardEnabled() {
        return mIsPlayerControlEnabled && mIsSeekForwardEnabled;
    }

    public boolean isPlayerControlEnabled() {
        return mIsPlayerControlEnabled;
    }

    public static class ControlPolicy {
        public final boolean mEnabled;

        /**
         * Defaults enabled to true
         */
        public ControlPolicy() {
            mEnabled = true;
        }

        public ControlPolicy(final boolean enabled) {
            mEnabled = enabled;
        }
        public boolean isEnabled() {
            return mEnabled;
        }
    }
}
