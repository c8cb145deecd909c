package com.amazon.avod.playbackclient.debug;

import android.view.View;
import android.widget.AdapterView;

import com.amazon.avod.content.urlvending.FailoverMode;
import com.google.common.base.Enums;

import java.util.List;

public class DebugDialogBuilder$18 implements AdapterView.OnItemSelectedListener {
    public final DebugDialogBuilder builder;
    public final List modes;

    public DebugDialogBuilder$18(DebugDialogBuilder builder, List modes) {
        this.builder = builder;
        this.modes = modes;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Entries must be Strings. A name with no matching FailoverMode sets the override to null,
        // and the failover buttons pass that on.
        builder.mFailoverModeOverride = Enums.getIfPresent(FailoverMode.class, (String) modes.get(position)).orNull();
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
