/*
 * Attaches the transitioner's shared transition view to a view group as a full-size black layer,
 * kept hidden with GONE until an animation shows it.
 */
package com.amazon.avod.media.ads.internal;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public final class AddTransitionViewTask implements Runnable {
    public final AdTransitioner transitioner;
    public final ViewGroup group;
    @Override
    public final void run() {
        // Starting GONE keeps the view out of layout; StartTransitionAnimationTask switches it to
        // INVISIBLE before animating it.
        this.transitioner.mTransitionView.setVisibility(View.GONE);
        this.transitioner.mTransitionView.setBackgroundColor(Color.rgb(0, 0, 0));
        // MATCH_PARENT in both directions makes the black layer cover the whole group.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Insert at index 0 so the transition view sits behind the other children
        this.group.addView(this.transitioner.mTransitionView, 0, params);
    }

    public AddTransitionViewTask(final AdTransitioner adTransitioner, final ViewGroup viewGroup) {
        this.transitioner = adTransitioner;
        this.group = viewGroup;
    }
}
