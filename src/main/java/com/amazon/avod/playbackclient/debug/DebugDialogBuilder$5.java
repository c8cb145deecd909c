package com.amazon.avod.playbackclient.debug;

import android.view.View;
import android.widget.CheckBox;

import com.amazon.avod.media.diagnostics.DiagnosticsController;

public class DebugDialogBuilder$5 implements View.OnClickListener {
    public final DebugDialogBuilder builder;
    public final CheckBox checkBox;
    public final DiagnosticsController diagnosticsController;

    public DebugDialogBuilder$5(DebugDialogBuilder builder, CheckBox checkBox, DiagnosticsController diagnosticsController) {
        this.builder = builder;
        this.checkBox = checkBox;
        this.diagnosticsController = diagnosticsController;
    }

    public void onClick(View v) {
        // Saves the box's state after the click, then shows or hides the internal state view to
        // match it.
        builder.mDebugOptions.mShowInternalState.updateValue(checkBox.isChecked());
        if (checkBox.isChecked()) {
            diagnosticsController.showInternalState();
        } else {
            diagnosticsController.hideInternalState();
        }
    }
}
