package com.amazon.avod.playbackclient.debug;

import android.view.View;
import android.widget.LinearLayout;

public class DebugDialogBuilder$10 implements View.OnClickListener {
    public final LinearLayout launchDiagnosticLayout;
    public final LinearLayout liveDiagnosticLayout;

    public DebugDialogBuilder$10(DebugDialogBuilder builder, LinearLayout launchDiagnosticLayout,
            LinearLayout liveDiagnosticLayout) {
        this.launchDiagnosticLayout = launchDiagnosticLayout;
        this.liveDiagnosticLayout = liveDiagnosticLayout;
    }

    public void onClick(View v) {
        // Visibility 8 is View.GONE and 0 is View.VISIBLE, so only the live diagnostics layout
        // stays on screen.
        this.launchDiagnosticLayout.setVisibility(8);
        this.liveDiagnosticLayout.setVisibility(0);
    }
}
