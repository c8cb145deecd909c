package com.amazon.avod.playbackclient.debug;

import android.widget.SeekBar;
import android.widget.TextView;

import com.amazon.avod.util.DLog;

public class DebugDialogBuilder$14 implements SeekBar.OnSeekBarChangeListener {
    public final DebugDialogBuilder builder;
    public final TextView playbackSpeedValue;

    public DebugDialogBuilder$14(DebugDialogBuilder builder, TextView playbackSpeedValue) {
        this.builder = builder;
        this.playbackSpeedValue = playbackSpeedValue;
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 0..100 maps to a speed of 0.5..2.0
        float speed = (1.5f * (((float) progress) / 100.0f)) + 0.5f;
        DLog.logf("Setting playback speed to %s", Float.valueOf(speed));
        // Applied on every change, including changes not made by the user.
        builder.mPlaybackExperienceController.setPlaybackSpeed(speed);
        this.playbackSpeedValue.setText(String.valueOf(speed));
    }
}
