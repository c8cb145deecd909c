package com.amazon.avod.playback.sye;

import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.view.SyeClosedCaptionView;
import com.valvovik.sye.syeClient.view.SyeVideoSurfaceView;

/**
 * Creates the video and subtitle views, adds them to the parent view and attaches them to the Sye player.
 */
final class SyeVideoPlayerSetup implements Runnable {
    /** Holds the video rendering settings */
    private final VideoRenderingSettings mSettings;
    private final SyeVideoPlayer player;

    /**
     * @param player the SyeVideoPlayer instance to configure
     * @param settings the video rendering settings
     */
    SyeVideoPlayerSetup(final SyeVideoPlayer player,
                        final VideoRenderingSettings settings) {
        this.player = player;
        mSettings = settings;
    }

    /**
     * Creates views and adds them to the parent, so it must run on the thread that owns the parent
     * view hierarchy, as Android requires.
     */
    @Override
    public void run() {
        // Create a new view to render the video for codecs
        final SurfaceView surfaceView = new SyeVideoSurfaceView(player.mActivity);

        // Get the parent view and add our view to it.
        final ViewGroup parent = mSettings.getParentView();
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        parent.addView(surfaceView, params);

        // Attach the video surface first: the subtitle view below is linked to this same surface.
        player.mSyePlayer.attach(surfaceView);

        SyeClosedCaptionView subtitleView = new SyeClosedCaptionView(player.mActivity);
        // Added after the surface view, so it is drawn above the video. It reuses the same
        // full-size, centred params object.
        parent.addView(subtitleView, params);
        subtitleView.setVideoClientView(surfaceView);

        player.mSyePlayer.attach(subtitleView);

        // Register a layout change listener to hande surface view anomalies during playback
        player.mLayoutChangeListener = new SyeVideoPlayer.MatchParentOnLayoutChange(surfaceView, subtitleView);
        // The same listener instance is kept on the player and registered on the parent, so both
        // views are resized together on each layout change.
        parent.addOnLayoutChangeListener(player.mLayoutChangeListener);

        // Store references to the new view and parent in the view holder.
        Preconditions.checkNotNull(surfaceView, "view");
        player.mViewHolder.mView = surfaceView;
        Preconditions.checkNotNull(subtitleView, "subtitleView");
        player.mViewHolder.mSubtitleView = subtitleView;
        Preconditions.checkNotNull(parent, "parent");
        player.mViewHolder.mParent = parent;
    }
}
