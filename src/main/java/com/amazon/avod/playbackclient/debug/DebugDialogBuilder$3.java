package com.amazon.avod.playbackclient.debug;

import android.view.View;
import android.widget.CheckBox;

import com.amazon.avod.media.diagnostics.DiagnosticsController;

public class DebugDialogBuilder$3 implements View.OnClickListener {
    public final DebugDialogBuilder builder;
    public final CheckBox checkBox;
    public final DiagnosticsController diagnosticsController;

    public DebugDialogBuilder$3(DebugDialogBuilder builder, CheckBox checkBox, DiagnosticsController diagnosticsController) {
        this.builder = builder;
        this.checkBox = checkBox;
        this.diagnosticsController = diagnosticsController;
    }

    public void onClick(View v) {
        // The stored setting takes the box's state after the click, so the info text choice is
        // saved as well as applied now.
        builder.mDebugOptions.mShowText.updateValue(checkBox.isChecked());
        if (checkBox.isChecked()) {
            diagnosticsController.showDiagnosticInfoString();
        } else {
            diagnosticsController.hideDiagnosticInfoString();
        }
    }
}
