package com.amazon.avod.playbackclient.debug;

import android.view.View;
import android.widget.CheckBox;

import com.amazon.avod.media.diagnostics.DiagnosticsController;

public class DebugDialogBuilder$2 implements View.OnClickListener {
    public final DebugDialogBuilder builder;
    public final CheckBox checkBox;
    public final DiagnosticsController diagnosticsController;

    public DebugDialogBuilder$2(DebugDialogBuilder builder, CheckBox checkBox, DiagnosticsController diagnosticsController) {
        this.builder = builder;
        this.checkBox = checkBox;
        this.diagnosticsController = diagnosticsController;
    }

    /**
     * Re-applies the graph after the compact setting changes. The graph is hidden first, then
     * redrawn with the new setting for the first scale flag found set, in the order linear,
     * logarithmic, equispaced. If no flag is set, the graph stays hidden.
     */
    public void onClick(View v) {
        builder.mDebugOptions.mCompactView.updateValue(checkBox.isChecked());
        diagnosticsController.hideDiagnosticGraph();
        if (builder.mDebugOptions.mShowGraphLinear.getValue().booleanValue()) {
            diagnosticsController.showDiagnosticGraph(DiagnosticsController.BandwidthScale.LINEAR, checkBox.isChecked());
        } else if (builder.mDebugOptions.mShowGraphLogarithmic.getValue().booleanValue()) {
            diagnosticsController.showDiagnosticGraph(DiagnosticsController.BandwidthScale.LOGARITHMIC, checkBox.isChecked());
        } else if (builder.mDebugOptions.mShowGraphEquiSpaced.getValue().booleanValue()) {
            diagnosticsController.showDiagnosticGraph(DiagnosticsController.BandwidthScale.EQUISPACED, checkBox.isChecked());
        }
    }
}
