/*
 * Detaches the transitioner's transition view from its group and clears the shared field.
 */
package com.amazon.avod.media.ads.internal;

import android.view.ViewGroup;

public final class RemoveTransitionViewTask implements Runnable {
    public final AdTransitioner transitioner;
    public final ViewGroup group;
    @Override
    public final void run() {
        this.group.removeView(this.transitioner.mTransitionView);
        // The field is cleared only after removeView has used the reference; tasks that read
        // mTransitionView need a new view set first.
        this.transitioner.mTransitionView = null;
    }

    public RemoveTransitionViewTask(final AdTransitioner adTransitioner, final ViewGroup viewGroup) {
        this.transitioner = adTransitioner;
        this.group = viewGroup;
    }
}
