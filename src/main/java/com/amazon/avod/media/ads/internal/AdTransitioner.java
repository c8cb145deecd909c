/*
 * Fades a plain View laid over the player in and out between ad states. All view work runs on a UI
 * handler, and completion callbacks are sent back to the given executor. initialize must run once
 * with a parent container before startTransition; it creates the view and posts adding it to that
 * parent. startTransition posts a job that configures the chosen animation and starts it on the
 * view. TransitionAnimationListener then shows the view, optionally hides it at the end, and hands
 * the callback to the executor.
 */
package com.amazon.avod.media.ads.internal;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.platform.Handlers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages the lifecycle of the transition view that is animated over the player between ad states.
 */
public class AdTransitioner {

    /**
     * Shared handler from Handlers.UIHandlerHolder; every change to the view or its animations is
     * posted here.
     */
    public final Handler mUiHandler;
    public final ExecutorService mExecutor;
    public final Animation mTransitionInAnimation;
    public final Animation mTransitionOutAnimation;
    public View mTransitionView;
    public ViewGroup mParentViewGroup;

    /**
     * Creates a new instance of a transition manager.
     *
     * @param executor  calls back on the player thread
     */
    public AdTransitioner(@Nonnull final ExecutorService executor) {
        final Handler uiHandler = Handlers.UIHandlerHolder.INSTANCE;
        // Fades from opaque to clear
        final Animation transitionInAnimation = new AlphaAnimation(1.0f, 0.0f);
        transitionInAnimation.setInterpolator(new AccelerateInterpolator());
        // The fill settings keep the final alpha after the animation ends, so the view stays clear
        // or opaque until the next transition instead of snapping back.
        transitionInAnimation.setFillEnabled(true);
        transitionInAnimation.setFillAfter(true);
        // Fades from clear to opaque
        final Animation transitionOutAnimation = new AlphaAnimation(0.0f, 1.0f);
        transitionOutAnimation.setInterpolator(new DecelerateInterpolator());
        transitionOutAnimation.setFillEnabled(true);
        transitionOutAnimation.setFillAfter(true);
        mUiHandler = Preconditions.checkNotNull(uiHandler, "uiHandler");
        mTransitionView = null;
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mTransitionOutAnimation = Preconditions.checkNotNull(transitionOutAnimation, "transitionOutAnimation");
        mTransitionInAnimation = Preconditions.checkNotNull(transitionInAnimation, "transitionInAnimation");
    }

    /**
     * Initialize the view which must occur before a transition can start.
     *
     * @param parentViewGroup container to embed the transition view in
     */
    public void initialize(@Nullable final ViewGroup parentViewGroup) {
        // A second call throws IllegalStateException once a parent is stored. A null parent
        // returns before anything is stored, so it leaves the transitioner with no view and does
        // not use up the single allowed call.
        Preconditions.checkState(mParentViewGroup == null, "Initialize may only be called once.");
        if (parentViewGroup == null) {
            DLog.warnf("AdTransitioner disabled as the parent view group is null.");
            return;
        }
        mParentViewGroup = parentViewGroup;
        if (mTransitionView == null) {
            mTransitionView = new View(mParentViewGroup.getContext());
        }
        // Adding the view is posted, so it is attached only after this method returns and after
        // any work already queued on the handler.
        mUiHandler.post(() -> parentViewGroup.addView(mTransitionView));
    }

    /**
     * Runs the given animation on the transition view, with hideView choosing whether the view is
     * hidden when the animation ends.
     */
    public final void startTransition(@Nonnull final Animation transitionAnimation,
                                 @Nonnull final TimeSpan duration,
                                 @Nullable final Runnable onDoneRef,
                                 boolean hideView) {
        // All the work happens in the posted job, so callers on any thread may start a transition.
        // The in and out Animation objects are shared, so each call overwrites their duration and
        // listener.
        mUiHandler.post(() -> {
            // For example, a TimeSpan of half a second gives a 500 ms fade.
            transitionAnimation.setDuration(duration.getTotalMilliseconds());
            transitionAnimation.setAnimationListener(new TransitionAnimationListener(onDoneRef, hideView));

            // Without an earlier initialize that received a non-null parent, this check throws
            // inside the UI job rather than at the caller.
            Preconditions.checkNotNull(mTransitionView, "View must be initialized before a transition can start.");
            mTransitionView.startAnimation(transitionAnimation);
        });
    }

    /**
     * A wrapper to forward the UI animation events to the playback thread.
     */
    public class TransitionAnimationListener implements Animation.AnimationListener {

        public final Runnable mCompletionCallback;
        public final boolean mHideTransitionView;

        public TransitionAnimationListener(@Nullable final Runnable completionCallback,
                                    final boolean hideTransitionView) {
            mCompletionCallback = completionCallback;
            mHideTransitionView = hideTransitionView;
        }

        @Override
        public void onAnimationStart(final Animation animation) {
            // Making the view visible at the start undoes a hide left by an earlier transition, so
            // the fade can be seen.
            mTransitionView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            if (mHideTransitionView) {
                mTransitionView.setVisibility(View.GONE);
            }

            if (null != mCompletionCallback) {
                // The callback runs on the executor rather than on the UI thread, so follow-up
                // work continues on the thread the constructor's executor serves.
                mExecutor.submit(mCompletionCallback);
            }
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {
        }
    }
}
