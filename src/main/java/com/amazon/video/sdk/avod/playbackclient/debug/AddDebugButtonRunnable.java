package com.amazon.video.sdk.avod.playbackclient.debug;

import android.view.ViewGroup;

/**
 * A runnable responsible for adding the debug button to the given view group
 */
public final class AddDebugButtonRunnable implements Runnable {
    public final DebugDialogFeature feature;
    public final ViewGroup group;

    public AddDebugButtonRunnable(final DebugDialogFeature feature, final ViewGroup group) {
        this.feature = feature;
        this.group = group;
    }

    @Override
    public final void run() {
        final DebugDialogFeature debugfeature = feature;
        final ViewGroup viewGroup = group;
        // mDebugDialogButton must be non-null and have no parent, or addView throws. This must run
        // on the UI thread.
        viewGroup.addView(debugfeature.mDebugDialogButton);
    }
}
