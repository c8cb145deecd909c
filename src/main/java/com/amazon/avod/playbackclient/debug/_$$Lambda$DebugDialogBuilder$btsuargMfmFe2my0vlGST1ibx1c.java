package com.amazon.avod.playbackclient.debug;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Toggles the override-user flag and shows its input view only while the box is checked.
 */
public final class _$$Lambda$DebugDialogBuilder$btsuargMfmFe2my0vlGST1ibx1c implements CompoundButton.OnCheckedChangeListener {
    public final DebugDialogBuilder f$0;
    public final View f$1;

    public _$$Lambda$DebugDialogBuilder$btsuargMfmFe2my0vlGST1ibx1c(DebugDialogBuilder debugDialogBuilder, View view) {
        this.f$0 = debugDialogBuilder;
        this.f$1 = view;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        DebugDialogBuilder debugDialogBuilder = this.f$0;
        View view = this.f$1;
        debugDialogBuilder.mServiceDebugConfig.mShouldUseServerApiSpecificOverrideUser.updateValue(Boolean.valueOf(isChecked));
        // 0 is View.VISIBLE and 8 is View.GONE, so the unchecked state also frees the view's
        // layout space.
        view.setVisibility(isChecked ? 0 : 8);
    }
}
