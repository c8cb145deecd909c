package com.amazon.avod.playbackclient.debug;

import android.view.View;
import android.widget.AdapterView;

import com.amazon.avod.content.QATriggerManifestSimulation;
import com.amazon.avod.util.DLog;

public class DebugDialogBuilder$19 implements AdapterView.OnItemSelectedListener {
    public DebugDialogBuilder$19(DebugDialogBuilder builder) {
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Positions must match the simulation list order. 0 clears the simulated action, and 1 to
        // 4 turn on the single or multiple CDN and origin cases.
        switch (position) {
            case 0:
                QATriggerManifestSimulation.getInstance().setIntentAction(null, false);
                return;
            case 1:
                QATriggerManifestSimulation.getInstance().setIntentAction("singleCDN", true);
                return;
            case 2:
                QATriggerManifestSimulation.getInstance().setIntentAction("multipleCDN", true);
                return;
            case 3:
                QATriggerManifestSimulation.getInstance().setIntentAction("singleOrigin", true);
                return;
            case 4:
                QATriggerManifestSimulation.getInstance().setIntentAction("multipleOrigin", true);
                return;
            default:
                // Any other position only logs, and the previous simulation setting stays in
                // effect.
                DLog.errorf("Unsupported intent action");
                return;
        }
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
