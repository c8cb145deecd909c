package com.amazon.avod.playback.sye;

import android.view.SurfaceView;
import android.view.ViewGroup;

import com.valvovik.sye.syeClient.view.SyeClosedCaptionView;

/**
 * Simple holder for the views used by SyeVideoPlayer.
 */
public class SyeViewHolder {
    /**
     * The parent view for the view and subtitle view.
     */
    public ViewGroup mParent;
    /**
     * The view used to display the video.
     */
    public SurfaceView mView;
    /**
     * The view to be used when rendering subtitles.
     */
    public SyeClosedCaptionView mSubtitleView;
}
