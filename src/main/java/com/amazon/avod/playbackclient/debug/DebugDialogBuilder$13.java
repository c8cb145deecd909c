package com.amazon.avod.playbackclient.debug;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class DebugDialogBuilder$13 implements TextWatcher {
    public final DebugDialogBuilder builder;
    public final EditText zigZagFrequency;

    public DebugDialogBuilder$13(DebugDialogBuilder builder, EditText zigZagFrequency) {
        this.builder = builder;
        this.zigZagFrequency = zigZagFrequency;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void afterTextChanged(Editable s) {
        int enteredNumber = 0;
        try {
            enteredNumber = Integer.parseInt(s.toString());
        } catch (NumberFormatException e) {
            // Not a number; the interval falls back to the minimum below
        }
        // Clamps to 1..600. Empty or unparsable text leaves 0, which becomes 1. For example, "900"
        // becomes 600 and "-5" becomes 1.
        builder.mZigZagInterval = Math.max(1, Math.min(600, enteredNumber));
        // The rewrite fires this watcher again, but then the text already equals the clamped
        // value, so it stops. Empty text is left alone so the field can be cleared.
        if (builder.mZigZagInterval != enteredNumber && s.length() > 0) {
            this.zigZagFrequency.setText(String.valueOf(builder.mZigZagInterval));
        }
        builder.mPlaybackExperienceController.setFailoverZigZagSpeed(builder.mZigZagEnabled ? builder.mZigZagInterval : 0);
    }
}
