package com.amazon.avod.playbackclient.debug;

import android.widget.CompoundButton;

public class DebugDialogBuilder$12 implements CompoundButton.OnCheckedChangeListener {
    public final DebugDialogBuilder builder;

    public DebugDialogBuilder$12(DebugDialogBuilder builder) {
        this.builder = builder;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        builder.mZigZagEnabled = isChecked;
        // A speed of 0 turns zig-zag failover off. The interval is kept for when the box is
        // checked again.
        builder.mPlaybackExperienceController.setFailoverZigZagSpeed(builder.mZigZagEnabled ? builder.mZigZagInterval : 0);
    }
}
