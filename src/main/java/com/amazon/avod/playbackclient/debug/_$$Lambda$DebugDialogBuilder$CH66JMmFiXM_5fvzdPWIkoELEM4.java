package com.amazon.avod.playbackclient.debug;

import android.view.View;
import android.widget.CheckBox;

import com.amazon.avod.media.diagnostics.DiagnosticsController;

/**
 * Click handler for the quality-score checkbox. It keeps the stored debug option and the on-screen
 * graph in step.
 */
public final class _$$Lambda$DebugDialogBuilder$CH66JMmFiXM_5fvzdPWIkoELEM4 implements View.OnClickListener {
    public final DebugDialogBuilder f$0;
    public final CheckBox f$1;
    public final DiagnosticsController f$2;

    public _$$Lambda$DebugDialogBuilder$CH66JMmFiXM_5fvzdPWIkoELEM4(DebugDialogBuilder debugDialogBuilder, CheckBox checkBox, DiagnosticsController diagnosticsController) {
        this.f$0 = debugDialogBuilder;
        this.f$1 = checkBox;
        this.f$2 = diagnosticsController;
    }

    @Override
    public final void onClick(View view) {
        DebugDialogBuilder debugDialogBuilder = this.f$0;
        CheckBox checkBox = this.f$1;
        DiagnosticsController diagnosticsController = this.f$2;
        DebugDialogBuilder.DebugOptions debugOptions = debugDialogBuilder.mDebugOptions;
        boolean isChecked = checkBox.isChecked();
        // The option is stored before the graph is toggled, so it already matches the checkbox
        // even if showing or hiding the graph throws.
        debugOptions.mShowQualityScore.updateValue(Boolean.valueOf(isChecked));
        if (checkBox.isChecked()) {
            diagnosticsController.showQualityScoreGraph();
        } else {
            diagnosticsController.hideQualityScoreGraph();
        }
    }
}
