package com.amazon.avod.playbackclient.debug;

import android.view.View;

import com.amazon.avod.content.urlvending.FailoverType;

public class DebugDialogBuilder$7 implements View.OnClickListener {
    public final DebugDialogBuilder builder;

    public DebugDialogBuilder$7(DebugDialogBuilder builder) {
        this.builder = builder;
    }

    public void onClick(View v) {
        // Uses the mode picked in the failover mode list, or null if none was picked or the name
        // had no match.
        builder.mPlaybackExperienceController.manuallyTriggerFailover(FailoverType.CDN, builder.mFailoverModeOverride);
    }
}
