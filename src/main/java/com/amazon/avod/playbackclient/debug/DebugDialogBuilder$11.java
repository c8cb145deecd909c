package com.amazon.avod.playbackclient.debug;

import android.view.View;
import android.widget.LinearLayout;

public class DebugDialogBuilder$11 implements View.OnClickListener {
    public final LinearLayout liveDiagnosticLayout;
    public final LinearLayout launchDiagnosticLayout;

    public DebugDialogBuilder$11(DebugDialogBuilder builder, LinearLayout liveDiagnosticLayout,
            LinearLayout launchDiagnosticLayout) {
        this.liveDiagnosticLayout = liveDiagnosticLayout;
        this.launchDiagnosticLayout = launchDiagnosticLayout;
    }

    public void onClick(View v) {
        // This mirrors the live button: GONE (8) hides the live layout and VISIBLE (0) brings the
        // launch layout back.
        this.liveDiagnosticLayout.setVisibility(8);
        this.launchDiagnosticLayout.setVisibility(0);
    }
}
