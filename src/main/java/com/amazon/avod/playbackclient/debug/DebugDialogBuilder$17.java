package com.amazon.avod.playbackclient.debug;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Joiner;

import java.util.Map;

public class DebugDialogBuilder$17 implements AdapterView.OnItemSelectedListener {
    public final DebugDialogBuilder builder;
    public final LinearLayout endpointOverridesList;

    public DebugDialogBuilder$17(DebugDialogBuilder builder, LinearLayout endpointOverridesList) {
        this.builder = builder;
        this.endpointOverridesList = endpointOverridesList;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Positions must follow ENDPOINT_LOCATIONS order. A position past its end throws.
        builder.mServiceEndpointOverrideLocation = DebugDialogBuilder.ENDPOINT_LOCATIONS.get(position);
        for (Map.Entry<String, String> entry : builder.mOverriddenEndpoints.entrySet()) {
            if (entry.getValue() != null) {
                builder.mOverriddenEndpoints.put(entry.getKey(), Joiner.on("").join("https://", Joiner.on('.').join(builder.mServiceEndpointOverrideLocation, "api.test-service.example")));
            }
        }
        builder.setEndpointOverrides();
        for (String api : builder.mServiceDebugConfig.mSupportedDebugAPIs) {
            // No overridden endpoint is reported back, so each label shows the default
            ((TextView) endpointOverridesList.findViewWithTag(api)).setText("<Default>");
        }
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
