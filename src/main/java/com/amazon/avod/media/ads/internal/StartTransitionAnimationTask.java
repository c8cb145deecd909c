/*
 * Runs a transition animation on the transitioner's shared view. It attaches a
 * TransitionAnimationListener built from the given runnable and flag, and times the animation by
 * span.
 */
package com.amazon.avod.media.ads.internal;

import android.view.View;
import android.view.animation.Animation;

import com.amazon.avod.media.TimeSpan;

public final class StartTransitionAnimationTask implements Runnable {
    public final AdTransitioner transitioner;
    public final Animation animation;
    public final Runnable listenerRunnable;
    public final boolean listenerFlag;
    public final TimeSpan span;

    @Override
    public final void run() {
        // The listener is attached before startAnimation so it is in place when the animation
        // begins.
        this.animation.setAnimationListener(this.transitioner.new TransitionAnimationListener(this.listenerRunnable, this.listenerFlag));
        // The animation lasts exactly span; for example, a span of 500 ms gives a 500 ms
        // animation.
        this.animation.setDuration(this.span.getTotalMilliseconds());
        // A GONE view, as AddTransitionViewTask leaves it, takes no layout space and is not drawn,
        // so it is moved to INVISIBLE first; a VISIBLE or INVISIBLE view is left as it is.
        if (this.transitioner.mTransitionView.getVisibility() == View.GONE) {
            this.transitioner.mTransitionView.setVisibility(View.INVISIBLE);
        }
        this.transitioner.mTransitionView.startAnimation(this.animation);
    }

    public StartTransitionAnimationTask(final AdTransitioner adTransitioner, final Animation animation,
                                 final Runnable listenerRunnable, final boolean listenerFlag,
                                 final TimeSpan span) {
        this.transitioner = adTransitioner;
        this.animation = animation;
        this.listenerRunnable = listenerRunnable;
        this.listenerFlag = listenerFlag;
        this.span = span;
    }
}
