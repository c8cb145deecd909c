package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;

import java.util.Locale;
import java.util.Objects;

/**
 * This class passes along the content position to MonitoringPrimaryState, notifying it to start monitoring
 */
public class MonitorTrigger implements Trigger {
    public final TimeSpan mStartTime;

    /**
     * startTime must be non-null; the state that receives it reads it as the content position.
     */
    public MonitorTrigger(final TimeSpan startTime) {
        mStartTime = Objects.requireNonNull(startTime);
    }

    @Override
    public Object getType() {
        // Leads to playbackMonitoringPrimaryState from playingPrimaryContent or
        // primaryContentSeekingState.
        return AdEnabledPlayerTriggerType.MONITOR_PRIMARY_CONTENT;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "MonitorTrigger:%s", mStartTime);
    }
}
