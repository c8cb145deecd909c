/*
 * Wraps a delegate player so that, when no drawing surface is given, video is drawn into a
 * RelativeLayout owned by this class and placed with a background view at the back of a
 * caller-supplied parent view. setRenderingSettings chooses one of three paths: a ready surface
 * goes to the proxy's own handling, audio-only settings go straight to the delegate, and otherwise
 * the views are attached on the UI thread while the delegate receives settings pointing at the
 * layout. start requires settings and makes the background visible; terminate detaches the views
 * again. The nested Runnable classes each perform one add or remove step.
 */
package com.amazon.avod.media.playback;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.platform.Handlers;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * {@link VideoPlayerProxy} that wraps the provided delegate with a
 * {@link RelativeLayout}.
 */
public class ViewFillingVideoPlayer extends VideoPlayerProxy {

    public final VideoPlayer mDelegate;
    public final RelativeLayout mRelativeLayout;
    public final View mBackgroundView;
    /**
     * Null until setRenderingSettings runs; start requires it, and posted tasks read this field
     * when they execute, not when posted.
     */
    public VideoRenderingSettings mRenderingSettings;

    public final Handler mUiHandler;

    /**
     * Constructor.
     */
    public ViewFillingVideoPlayer(@Nonnull final VideoPlayerBase delegate,
            @Nonnull final Context context) {
        mDelegate = delegate;
        mRelativeLayout = new RelativeLayout(context);
        mBackgroundView = new View(context);
        mUiHandler = Handlers.UIHandlerHolder.INSTANCE;
    }

    @Override
    public VideoPlayer getDelegate() {
        return mDelegate;
    }

    @Override
    public void setRenderingSettings(final VideoRenderingSettings settings) {
        Preconditions.checkNotNull(settings, "settings");
        this.mRenderingSettings = settings;

        // A supplied surface bypasses the layout entirely.
        if(this.mRenderingSettings.mSurface != null) {
            super.setRenderingSettings(this.mRenderingSettings);
        } else if (this.mRenderingSettings.mSurfaceHandlingMode == SurfaceHandlingMode.AUDIO_ONLY) {
            getDelegate().setRenderingSettings(settings);
        } else {
            // A parent view is required only on this layout path.
            Preconditions.checkNotNull(settings.getParentView(), "parentViewGroup");

            // View changes run on the UI thread. The player's own views are removed from the parent
            // first, then placed behind any other children, the background before the layout so
            // that the layout is drawn above it.
            mUiHandler.post(() -> {
                final ViewGroup parentViewGroup = mRenderingSettings.getParentView();
                parentViewGroup.removeView(mBackgroundView);
                parentViewGroup.removeView(mRelativeLayout);
                parentViewGroup.addView(mBackgroundView, 0);
                parentViewGroup.addView(mRelativeLayout, 1);
            });

            // The delegate draws into the owned layout, keeping the caller's system UI flags,
            // media-overlay and track-recreation settings.
            VideoRenderingSettings delegateSettings =
                new VideoRenderingSettings(mRelativeLayout, this.mRenderingSettings.getSystemUIFlags(),
                                           this.mRenderingSettings.mIsMediaOverlay, this.mRenderingSettings.mIsVideoTrackRecreationEnabled);
            getDelegate().setRenderingSettings(delegateSettings);
        }
    }

    @Override
    public void start() {
        // Throws NullPointerException with this message if no settings were applied.
        Preconditions.checkNotNull(mRenderingSettings, "setRenderingSettings must be called before starting playback.");
        // Adding the relative layout is asynchronous, so the view update is posted to the UI thread.
        mUiHandler.post(() -> mBackgroundView.setVisibility(View.VISIBLE));

        super.start();
    }

    @Override
    public void terminate(final boolean waitForCompletion, final MediaException error) {
        // The delegate is terminated first; view removal is only posted when settings exist with
        // no surface and a parent view.
        super.terminate(waitForCompletion, error);
        if(mRenderingSettings != null && mRenderingSettings.mSurface == null && mRenderingSettings.getParentView() != null) {
            // The parent is read when the task runs, so newer settings applied before then decide
            // which view the player's views are removed from.
            mUiHandler.post(() -> {
                final ViewGroup parentViewGroup = mRenderingSettings.getParentView();
                parentViewGroup.removeView(mBackgroundView);
                parentViewGroup.removeView(mRelativeLayout);
            });
        }

    }

    /**
     * Inserts the layout at index 0 of the current settings' parent, filling it in both
     * directions; settings must already be applied.
     */
    public static final class AddLayoutToParentTask implements Runnable {
        public final ViewFillingVideoPlayer mViewFillingVideoPlayer;

        public AddLayoutToParentTask(ViewFillingVideoPlayer viewFillingVideoPlayer) {
            this.mViewFillingVideoPlayer = viewFillingVideoPlayer;
        }

        @Override
        public final void run() {
            ViewFillingVideoPlayer viewFillingVideoPlayer = this.mViewFillingVideoPlayer;
            // The layout fills the parent in each direction.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            viewFillingVideoPlayer.mRenderingSettings.getParentView().addView(viewFillingVideoPlayer.mRelativeLayout, 0, layoutParams);
        }
    }

    /**
     * Detaches the layout from whatever parent the current settings name.
     */
    public static final class RemoveLayoutFromParentTask implements Runnable {
        public final ViewFillingVideoPlayer mViewFillingVideoPlayer;

        public RemoveLayoutFromParentTask(ViewFillingVideoPlayer viewFillingVideoPlayer) {
            this.mViewFillingVideoPlayer = viewFillingVideoPlayer;
        }

        @Override
        public final void run() {
            this.mViewFillingVideoPlayer.mRenderingSettings.getParentView().removeView(this.mViewFillingVideoPlayer.mRelativeLayout);
        }
    }

    public static final class AddBackgroundViewTask implements Runnable {
        public final ViewFillingVideoPlayer mViewFillingVideoPlayer;

        public AddBackgroundViewTask(ViewFillingVideoPlayer viewFillingVideoPlayer) {
            this.mViewFillingVideoPlayer = viewFillingVideoPlayer;
        }

        @Override
        public final void run() {
            ViewFillingVideoPlayer viewFillingVideoPlayer = this.mViewFillingVideoPlayer;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Fully opaque black.
            viewFillingVideoPlayer.mBackgroundView.setBackgroundColor(Color.argb(255, 0, 0, 0));
            // Adding a view that already has a parent throws IllegalStateException on Android, so
            // it is only added when unattached.
            if (viewFillingVideoPlayer.mBackgroundView.getParent() == null) {
                viewFillingVideoPlayer.mRelativeLayout.addView(viewFillingVideoPlayer.mBackgroundView, 0, layoutParams);
            }
        }
    }
}
