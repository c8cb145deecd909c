package com.amazon.avod.playbackclient.debug;

import android.content.DialogInterface;

public class DebugDialogBuilder$21 implements DialogInterface.OnShowListener {
    public final DebugDialogBuilder builder;

    public DebugDialogBuilder$21(DebugDialogBuilder builder) {
        this.builder = builder;
    }

    /**
     * Runs every registered runnable on each show, in the order they were added.
     */
    public void onShow(DialogInterface dialog) {
        for (Runnable runnable : builder.mOnShowRunnables) {
            runnable.run();
        }
    }
}
