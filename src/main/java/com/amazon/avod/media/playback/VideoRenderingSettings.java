/*
 * Bundles where video is rendered with playback options, all fixed at construction. The
 * constructor chosen sets the SurfaceHandlingMode. The view-group constructors use CREATE with no
 * surface. The surface constructor uses ATTACH with the given surface. The boolean and no-argument
 * constructors use AUDIO_ONLY with an empty view reference. Every constructor reads the zoom level
 * from the PlaybackZoomConfig singleton, so an instance keeps the level returned at creation.
 */
package com.amazon.avod.media.playback;

import android.view.Surface;
import android.view.ViewGroup;

import com.amazon.avod.media.framework.config.PlaybackZoomConfig;
import com.amazon.avod.media.playback.iva.IVAClientRequestHandler;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.video.sdk.player.PlayerIVAWebViewProvider;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

/**
 * Properties describing where and how video is rendered.
 */
public class VideoRenderingSettings {
    /**
     * Held weakly so these settings do not keep the view hierarchy alive. getParentView returns
     * null once the view has been collected, and for audio-only settings.
     */
    public final WeakReference<ViewGroup> mParentViewGroup;
    public final Surface mSurface;
    public final SurfaceHandlingMode mSurfaceHandlingMode;
    public final PlaybackZoomLevel mPlaybackZoomLevel;

    @SuppressWarnings("unused")
    public final boolean mIsMediaOverlay;
    /**
     * Set to -1 by the surface and audio-only constructors, which take no flags.
     */
    public final int mSystemUIFlags;
    @SuppressWarnings("unused")
    public final boolean mIsVideoTrackRecreationEnabled;
    /**
     * Set to 1.0f unless the seven-argument constructor supplies a gain, which is stored as given
     * with no range check.
     */
    public final float mVolumeGain;
    /**
     * This field and the next are null except when passed to the seven-argument constructor, which
     * also accepts null for them.
     */
    public final PlayerIVAWebViewProvider mWebViewProvider;
    public final IVAClientRequestHandler mIvaRequestHandler;

    public VideoRenderingSettings(final ViewGroup parentViewGroup, final int systemUIFlags, final boolean isMediaOverlay, final boolean isVideoTrackRecreationEnabled) {
        // Fails fast with a NullPointerException naming parentViewGroup, so CREATE-mode settings
        // always start with a view.
        Preconditions.checkNotNull(parentViewGroup, "parentViewGroup");
        mParentViewGroup = new WeakReference<>(parentViewGroup);
        mSurface = null;
        mSurfaceHandlingMode = SurfaceHandlingMode.CREATE;
        mPlaybackZoomLevel = PlaybackZoomConfig.getInstance().getPlaybackZoomLevel();
        mSystemUIFlags = systemUIFlags;
        mIsMediaOverlay = isMediaOverlay;
        mIsVideoTrackRecreationEnabled = isVideoTrackRecreationEnabled;
        mVolumeGain = 1.0f;
        mWebViewProvider = null;
        mIvaRequestHandler = null;
    }

    /**
     * Same as the four-argument constructor, except that the gain, web view provider and request
     * handler come from the caller.
     */
    public VideoRenderingSettings(final ViewGroup parentViewGroup, final int systemUIFlags, final boolean isMediaOverlay, final boolean isVideoTrackRecreationEnabled, final float volumeGain, final PlayerIVAWebViewProvider webViewProvider, final IVAClientRequestHandler ivaRequestHandler) {
        Preconditions.checkNotNull(parentViewGroup, "parentViewGroup");
        mParentViewGroup = new WeakReference<>(parentViewGroup);
        mSurface = null;
        mSurfaceHandlingMode = SurfaceHandlingMode.CREATE;
        mPlaybackZoomLevel = PlaybackZoomConfig.getInstance().getPlaybackZoomLevel();
        mSystemUIFlags = systemUIFlags;
        mIsMediaOverlay = isMediaOverlay;
        mIsVideoTrackRecreationEnabled = isVideoTrackRecreationEnabled;
        mVolumeGain = volumeGain;
        mWebViewProvider = webViewProvider;
        mIvaRequestHandler = ivaRequestHandler;
    }

    public VideoRenderingSettings(final ViewGroup parentViewGroup, final Surface surface) {
        Preconditions.checkNotNull(parentViewGroup, "parentViewGroup");
        mParentViewGroup = new WeakReference<>(parentViewGroup);
        // Unlike the other constructors, this one requires a surface, and both checks throw before
        // any field uses a null.
        Preconditions.checkNotNull(surface, "surface");
        mSurface = surface;
        mSurfaceHandlingMode = SurfaceHandlingMode.ATTACH;
        mPlaybackZoomLevel = PlaybackZoomConfig.getInstance().getPlaybackZoomLevel();
        mIsMediaOverlay = false;
        mSystemUIFlags = -1;
        mIsVideoTrackRecreationEnabled = false;
        mVolumeGain = 1.0f;
        mWebViewProvider = null;
        mIvaRequestHandler = null;
    }
    
    public VideoRenderingSettings(final boolean isVideoTrackRecreationEnabled) {
        // An empty reference rather than null keeps mParentViewGroup non-null, so getParentView
        // returns null instead of throwing.
        mParentViewGroup = new WeakReference<>(null);
        mSurface = null;
        mSurfaceHandlingMode = SurfaceHandlingMode.AUDIO_ONLY;
        mPlaybackZoomLevel = PlaybackZoomConfig.getInstance().getPlaybackZoomLevel();
        mIsMediaOverlay = false;
        mSystemUIFlags = -1;
        mIsVideoTrackRecreationEnabled = isVideoTrackRecreationEnabled;
        mVolumeGain = 1.0f;
        mWebViewProvider = null;
        mIvaRequestHandler = null;
    }
    
    public VideoRenderingSettings() {
        // Gives audio-only settings with video track recreation disabled.
        this(false);
    }

    /**
     * Callers must handle null here, because the view may have been collected or never set.
     */
    public ViewGroup getParentView() {
        return mParentViewGroup.get();
    }

    public int getSystemUIFlags() {
        return mSystemUIFlags;
    }

    public float getVolumeGain() {
        return mVolumeGain;
    }
    
}
