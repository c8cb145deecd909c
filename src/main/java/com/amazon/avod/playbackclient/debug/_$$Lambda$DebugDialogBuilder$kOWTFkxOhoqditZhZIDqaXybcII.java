package com.amazon.avod.playbackclient.debug;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;

import java.util.Objects;

/**
 * Click handler for one endpoint checkbox. The String field is the key into the
 * overridden-endpoints map.
 */
public final class _$$Lambda$DebugDialogBuilder$kOWTFkxOhoqditZhZIDqaXybcII implements View.OnClickListener {
    public final DebugDialogBuilder f$0;
    public final CheckBox f$1;
    public final String f$2;
    public final TextView f$3;

    public _$$Lambda$DebugDialogBuilder$kOWTFkxOhoqditZhZIDqaXybcII(DebugDialogBuilder debugDialogBuilder, CheckBox checkBox, String str, TextView textView) {
        this.f$0 = debugDialogBuilder;
        this.f$1 = checkBox;
        this.f$2 = str;
        this.f$3 = textView;
    }

    @Override
    public final void onClick(View view) {
        DebugDialogBuilder debugDialogBuilder = this.f$0;
        CheckBox checkBox = this.f$1;
        String str = this.f$2;
        TextView textView = this.f$3;
        Objects.requireNonNull(debugDialogBuilder);
        if (checkBox.isChecked()) {
            // Checked builds an https URL from the override location, joined by a dot to the
            // service host.
            debugDialogBuilder.mOverriddenEndpoints.put(str, Joiner.on("").join("https://", Joiner.on('.').join(debugDialogBuilder.mServiceEndpointOverrideLocation, "api.av-gamma.com")));
        } else {
            // Unchecked stores null rather than removing the key, so the key stays in the map with
            // no override.
            debugDialogBuilder.mOverriddenEndpoints.put(str, null);
        }
        // The whole map is applied again after each change.
        debugDialogBuilder.setEndpointOverrides();
        Objects.requireNonNull(debugDialogBuilder.mServiceDebugConfig);
        // Optional.absent() always takes the fallback, so the label always reads "<Default>".
        String displayText = Optional.<String>absent().or("<Default>");
        textView.setText(displayText);
    }
}
