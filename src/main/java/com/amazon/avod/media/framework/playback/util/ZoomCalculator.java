package com.amazon.avod.media.framework.playback.util;

import android.view.ViewGroup;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.config.PlaybackZoomConfig;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

/**
 * Utility to calculate zoom level for different screen size and aspect ratio.
 */
public class ZoomCalculator {
    /**
     * An off-screen region at (-1, -1) with zero size, used for INVISIBLE zoom.
     */
    public static final VideoRegion OFF_SCREEN_REGION = new VideoRegion(-1, -1, 0, 0);
    /**
     * A 1x1 variant, used when the configuration requires INVISIBLE zoom to have a non-zero size.
     */
    public static final VideoRegion OFF_SCREEN_REGION_NON_ZERO = new VideoRegion(-1, -1, 1, 1);

    //differences based on the aspect ratio below this value are ignored
    public static final Double DELTA = 0.01;

    //parent view group to be used for determining the usable screen size.
    public WeakReference<ViewGroup> mParentViewGroup;

    // Screen resolution.
    public final int mScreenWidth;
    public final int mScreenHeight;
    public final VideoRegion mScreenVideoRegion;
    /**
     * Read once at construction; later config changes do not affect this instance.
     */
    public final boolean mInvisibleZoomHasNonZeroSize;

    // Video resolution.
    public int mVideoResolutionWidth;
    /**
     * Must be set through setVideoResolution before getVideoRegion is called for any zoom level
     * other than INVISIBLE, since it divides by these sizes.
     */
    public int mVideoResolutionHeight;

    /**
     * Constructs a new instance of {@link ZoomCalculator}
     *
     * @param deviceConfiguration
     *            the configuration/characteristics of the device running playback.
     */
    public ZoomCalculator(final DeviceConfiguration deviceConfiguration) {
        mScreenWidth = deviceConfiguration.getScreenWidth();
        mScreenHeight = deviceConfiguration.getScreenHeight();
        mScreenVideoRegion = new VideoRegion(0, 0, mScreenWidth, mScreenHeight);
        mInvisibleZoomHasNonZeroSize = PlaybackZoomConfig.getInstance().doesInvisibleZoomHaveNonZeroSize();
    }

    private int getUsableScreenHeight() {
        final ViewGroup parentViewGroup = this.mParentViewGroup != null?mParentViewGroup.get() : null;
        // The parent's height is used only while the parent is still referenced and laid out
        // (height > 0); otherwise the device screen height is used.
        return (parentViewGroup == null || parentViewGroup.getHeight() <= 0) ? mScreenHeight : parentViewGroup.getHeight();
    }

    private int getUsableScreenWidth() {
        final ViewGroup parentViewGroup = this.mParentViewGroup != null?mParentViewGroup.get() : null;
        return (parentViewGroup == null || parentViewGroup.getWidth() <= 0) ? mScreenWidth : parentViewGroup.getWidth();
    }

    /**
     * Returns video region for the given zoom level
     * @param zoomLevel the desired zoom level
     * @return the appropriate video region for the given zoom level
     */
    public VideoRegion getVideoRegion(final PlaybackZoomLevel zoomLevel) {
        // Passing NO_ZOOM throws IllegalArgumentException.
        Preconditions.checkArgument(zoomLevel != PlaybackZoomLevel.NO_ZOOM, "No zoom is not supported by the ZoomCalculator.");

        if (zoomLevel.mZoomLevel == PlaybackZoomLevel.ZoomLevel.INVISIBLE) {
            // Returns before any size is read, so it works even before a video resolution is set.
            return mInvisibleZoomHasNonZeroSize ? OFF_SCREEN_REGION_NON_ZERO : OFF_SCREEN_REGION;
        }

        PlaybackZoomLevel tweakedZoomLevel = zoomLevel;
        if (zoomLevel == PlaybackZoomLevel.FULL_SCREEN) {
            double screenToVideoRatio = (double) this.getUsableScreenWidth() / (double) this.getUsableScreenHeight();
            double videoRatio = (double) mVideoResolutionWidth / (double) mVideoResolutionHeight;
            // Matching ratios switch FULL_SCREEN to RATIO_239_1. For example, a 1920x1080 screen
            // and a 1280x720 video both give 1.778, a difference of 0.
            if (DELTA > Math.abs(screenToVideoRatio - videoRatio)) {
                tweakedZoomLevel = PlaybackZoomLevel.RATIO_239_1;
                DLog.logf("Adjusting custom zoom for screen %dx%d, and video %dx%d"
                        , this.getUsableScreenWidth()
                        , this.getUsableScreenHeight()
                        , mVideoResolutionWidth
                        , mVideoResolutionHeight);
            }
        }

        // Calculate ratio between video size and screen size.
        double ratioScreenVideoWidth = (double) getUsableScreenWidth() / (double) mVideoResolutionWidth;
        // For example, a 1920x1080 screen and a 1280x720 video give 1.5 for both width and height.
        double ratioScreenVideoHeight = (double) getUsableScreenHeight() / (double) mVideoResolutionHeight;

        // Calculate video resolution ratio (e.g., 1280*720).
        double videoResolutionRatio = (double) mVideoResolutionWidth / (double) mVideoResolutionHeight;

        // The zoom ratio to be applied based on current screen size and video size.
        double zoomRatio;

        if (tweakedZoomLevel.mZoomLevel == PlaybackZoomLevel.ZoomLevel.NATIVE) {
            // Fit the whole video inside the screen.
            zoomRatio = Math.min(ratioScreenVideoWidth, ratioScreenVideoHeight);
        } else if (tweakedZoomLevel.mZoomLevel == PlaybackZoomLevel.ZoomLevel.FULL_SCREEN) {
            // Fill the screen, cropping whatever does not fit.
            zoomRatio = Math.max(ratioScreenVideoWidth, ratioScreenVideoHeight);
        } else if (tweakedZoomLevel.getZoomRatio() < PlaybackZoomLevel.NO_ZOOM.getZoomRatio()) {
            // Levels whose ratio is below NO_ZOOM's shrink the fitted size by that ratio.
            zoomRatio = Math.min(ratioScreenVideoWidth, ratioScreenVideoHeight);
            zoomRatio *= tweakedZoomLevel.getZoomRatio();
        } else {
            /*
             * Custom zoom level: fill the screen, then scale further by the ratio between the
             * larger and the smaller of the level's zoom ratio and the video's aspect ratio.
             */
            zoomRatio = (Math.max(tweakedZoomLevel.getZoomRatio(), videoResolutionRatio) / Math.min(tweakedZoomLevel.getZoomRatio(),
                    videoResolutionRatio)) * Math.max(ratioScreenVideoWidth, ratioScreenVideoHeight);
        }

        //calculate the video region after the zoom.
        final int videoWidth = (int) (zoomRatio * mVideoResolutionWidth);
        // The cast truncates toward zero. For example, 1.5 × 1280 = 1920 and 1.5 × 720 = 1080.
        final int videoHeight = (int) (zoomRatio * mVideoResolutionHeight);

        // Centers the video. The offset is negative when the video exceeds the usable area, for
        // example (1080 - 1200) / 2 = -60.
        final int y = (getUsableScreenHeight() - videoHeight) / 2;
        final int x = (getUsableScreenWidth() - videoWidth) / 2;

        // The vertical offset is passed first, then the horizontal offset.
        return new VideoRegion(y, x, videoWidth, videoHeight);
    }

    /**
     * Set the parent view group where the video will be situated.
     * @param parentViewGroup the parent view group
     */
    public void setParentLayoutOverride(final ViewGroup parentViewGroup) {
        Preconditions.checkNotNull(parentViewGroup, "parentViewGroup");
        // Held weakly so the calculator does not keep the view alive. Once it is collected, sizes
        // fall back to the screen.
        this.mParentViewGroup = new WeakReference<>(parentViewGroup);
    }

    /**
     * Set the video resolution to be used by the calculator
     * @param videoResolution the video resolution
     */
    public void setVideoResolution(final VideoResolution videoResolution) {
        // The width is always taken as reported; only the height may be derived.
        this.mVideoResolutionWidth = videoResolution.getWidth();
        // An aspect ratio of -1.0 means it is unknown.
        if (Math.abs(videoResolution.getAspectRatio() - -1.0) > this.DELTA) {
            // With a known aspect ratio, the height is derived from the width. For example, 1920 /
            // 2.0 gives 960.
            this.mVideoResolutionHeight = (int) (this.mVideoResolutionWidth / videoResolution.getAspectRatio());
        } else {
            // An aspect ratio within 0.01 of -1.0 counts as unknown, so the reported height is
            // used.
            this.mVideoResolutionHeight = videoResolution.getHeight();
        }
    }

}
