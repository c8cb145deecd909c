/*
 * Drives native audio and video playback through a JNI binding, on top of a shared native renderer
 * base. Configuration flows from initialize, which builds the behavior flag bits and passes them
 * to the binding, to configureCodecs, which may add a further bit and then configures the native
 * codecs, while submitSample marks clear samples for the secure path before handing them to the
 * base. When dynamic resizing is enabled, configureOutputDisplay attaches a layout listener that
 * recomputes an aspect-preserving video region whenever the parent view changes size. The listener
 * is removed again before re-registering and on dispose.
 */
package com.amazon.avod.playback.renderer.tate;

import android.view.View;
import android.view.ViewGroup;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.playback.util.ZoomCalculator;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.SurfaceHandlingMode;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.util.AudioConfig;
import com.amazon.avod.media.playback.util.AudioTrackAdapter;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.media.playback.util.VideoRegionBuilder;
import com.amazon.avod.media.playback.util.VideoRegionRules;
import com.amazon.avod.media.playback.util.VideoTrackAdapter;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.renderer.VideoRegionInterpolator;
import com.amazon.avod.playback.renderer.shared.NativeCodecTypes;
import com.amazon.avod.playback.renderer.shared.NativeRendererBase;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * Provides native video/audio playback via the OMXIL renderer.
 */
public final class OMXILRenderer extends NativeRendererBase {
    /**
     * Static, so it is shared by every instance; set by invalidateOMXILState and consumed by the
     * next initialize call of any instance.
     */
    private static final AtomicBoolean INVALIDATE_OMXIL_STATE = new AtomicBoolean(false);

    private final OMXILRendererJni mOMXILRendererJni;
    private final OMXILRendererConfig mRendererConfig;
    private final boolean mSendClearContentToSecurePath;
    private final boolean mSendClearIntersititalsToSecurePath;
    /**
     * Bit set passed to the native layer: 1 marks a long-lived renderer, 2 asks for the OMX state
     * to be invalidated, and 4 selects the zero memcopy path, which also makes the binding's
     * flushRenderer and terminateRenderer clear its sample metadata queues. Bits are only ever set
     * here, never cleared.
     */
    private int mBehaviorFlags = 0;
    /**
     * Recorded by configureCodecs and read by submitSample to decide whether clear interstitial
     * samples go to the secure path.
     */
    private boolean mIsConfiguredForEncryptedContent = false;

    // -1.0 means the aspect ratio is not yet known
    private double mVideoAspectRatio = -1.0;
    private final MediaDefaultConfiguration mMediaDefaultConfiguration;
    /**
     * Parent view that currently holds mLayoutChangeListener; both are null when no listener is
     * attached.
     */
    private ViewGroup mParentLayout;
    private View.OnLayoutChangeListener mLayoutChangeListener;

    /**
     * Create an OMXIL Renderer instance
     */
    public OMXILRenderer(@Nonnull final MediaSystemSharedContext sharedContext) {
        // Public entry point: takes the executor and device configuration from the shared context
        // and uses the singleton configs with a fresh binding and region helpers.
        this(sharedContext.getExecutorService(),
                PlaybackConfig.INSTANCE,
                OMXILRendererConfig.INSTANCE,
                new VideoRegionInterpolator(),
                new ZoomCalculator(sharedContext.getDeviceConfiguration()),
                new OMXILRendererJni(),
                MediaDefaultConfiguration.INSTANCE);
    }

    /**
     * Invalidates the current renderer state; the next initialize call passes the invalidate flag to the native renderer.
     */
    public static void invalidateOMXILState() {
        INVALIDATE_OMXIL_STATE.set(true);
    }

    @Override
    public void checkRendererError(final boolean shouldCheck) throws MediaException {
        if (shouldCheck) {
            final int rendererError = mPlaybackStatus.checkRendererError();
            // A zero status means no error; any other value is wrapped so its message carries the
            // mapped description of the native code.
            if (rendererError != 0) {
                throw new OMXILPlaybackException("Error returned on NativePlaybackStatus", rendererError);
            }

        }
    }

    @Override
    public int configureCodecs(@Nonnull final VideoConfig currentVideoConfig,
                                          @Nonnull final AudioConfig currentAudioConfig,
                                          final boolean isEncrypted,
                                          @Nonnull final TimeSpan contentBufferLookAheadSize) throws PlaybackException {
        Preconditions.checkNotNull(contentBufferLookAheadSize, "contentBufferLookAheadSize");
        mContentBufferLookAheadSize = contentBufferLookAheadSize;

        mIsConfiguredForEncryptedContent = isEncrypted;
        // The native side is told to use the secure path either because the content is encrypted
        // or because the configuration routes clear content there too.
        final boolean encrypted = mSendClearContentToSecurePath || mIsConfiguredForEncryptedContent;
        DLog.logf("Configuring renderer with VideoConfig=%s, AudioConfig=%s, isEncrypted=%s, sendToSecurePath=%s",
                  currentVideoConfig, currentAudioConfig, isEncrypted, encrypted);

        try {
            super.configureStreamHandlers(currentVideoConfig, currentAudioConfig);
        } catch (final OMXILPlaybackException e) {
            if (e.getNativeErrorCode() ==
                OMXILPlaybackError.OMX_COMPONENT_NOT_FOUND.getID()) {
                // OMX_COMPONENT_NOT_FOUND may be thrown when the platform does not support the Dolby 5.1 audio format.
                DLog.errorf("OMX_COMPONENT_NOT_FOUND error, probably caused by an attempt to play Dolby 5.1 audio on a "
                            + "platform that does not support it");
            }
            // Rethrown after logging, so the caller still sees the native error code.
            throw e;
        }

        // Stored for the layout listener, which skips resizing while this is still -1.0.
        mVideoAspectRatio = currentVideoConfig.getDisplayAspectRatio();

        // The zero memcopy flag (4) must be set before calling configureRenderer.
        if (mMediaDefaultConfiguration.isMemStoreBasedRendererZeroMemCopyAllowed() &&
                mMediaDefaultConfiguration.mIsOmxIlZeroMemCopyEnabled.getValue()) {
            DLog.logf("OMX IL renderer is using zero memcopy media source path");
            mBehaviorFlags = mBehaviorFlags | 4;
            // The binding keeps its own copy of the flags, so it is updated here as well as
            // through the configureRenderer argument below.
            mOMXILRendererJni.setBehaviorFlags(mBehaviorFlags);
        }

        final int nativeVideoFourCC = NativeCodecTypes.valueOf(currentVideoConfig.mFourCC);
        final int nativeAudioFourCC = NativeCodecTypes.valueOf(currentAudioConfig.mFourCC);

        return mOMXILRendererJni.configureRenderer(
                    nativeVideoFourCC,
                    nativeAudioFourCC,
                    currentAudioConfig.getSampleRate(),
                    currentAudioConfig.getChannels(),
                    currentAudioConfig.getBitRate(),
                    encrypted,
                    mBehaviorFlags);
    }

    @Override
    public void configureOutputDisplay(@Nonnull final VideoRenderingSettings targetSettings) throws PlaybackException {
        // Throws IllegalStateException for audio-only mode, since this renderer always needs a
        // video surface.
        Preconditions.checkState(targetSettings.mSurfaceHandlingMode != SurfaceHandlingMode.AUDIO_ONLY,
                                 "Audio only surface handling mode not supported by the OMX renderer!");

        super.configureOutputDisplay(targetSettings);
        final ViewGroup parentLayout = targetSettings.getParentView();

        // Any previous listener is detached first, so at most one listener is ever registered, and
        // none remains if the parent is null or resizing is disabled.
        removeLayoutChangeListener();
        if (parentLayout != null && mMediaDefaultConfiguration.isDynamicVideoSurfaceResizeEnabled()) {
            mZoomCalculator.setParentLayoutOverride(parentLayout);
            mLayoutChangeListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(final View parentView, final int left, final int top, final int right, final int bottom,
                        final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                    if (mVideoAspectRatio == -1.0) {
                        DLog.logf("skip changing video size as aspect ratio is not available");
                        return;
                    }

                    int parentWidth   = parentView.getWidth();
                    int parentHeight  = parentView.getHeight();

                    // Only reacts when the parent's size differs from its previous bounds; a
                    // change of position alone leaves the video region as it is.
                    if (parentWidth != oldRight - oldLeft || parentHeight != oldBottom - oldTop) {
                        final int[] location = new int[2];
                        parentView.getLocationOnScreen(location);
                        // The region spans from the parent's on-screen origin to its measured far
                        // edges, in screen coordinates.
                        final int finalRight = parentView.getMeasuredWidth() + location[0];
                        final int finalBottom = parentView.getMeasuredHeight() + location[1];
                        VideoRegionRules videoRegionRule = new VideoRegionRules();
                        videoRegionRule.mLeft = location[0];
                        videoRegionRule.mTop = location[1];
                        final VideoRegionBuilder videoRegionBuilder = new VideoRegionBuilder();
                        videoRegionBuilder.mHorizontalAlign = videoRegionRule.mHorizontalAlign;
                        videoRegionBuilder.mVerticalAlign = videoRegionRule.mVerticalAlign;
                        videoRegionBuilder.mTop = videoRegionRule.mTop;
                        videoRegionBuilder.mLeft = videoRegionRule.mLeft;
                        final float videoAspectRatio = (float) mVideoAspectRatio;

                        // mTop and mLeft are nullable; the fallback to 0 applies only if they were
                        // null, which cannot happen here since both were just set from location.
                        int regionTop = videoRegionBuilder.mTop != null ? videoRegionBuilder.mTop : 0;
                        int regionLeft = videoRegionBuilder.mLeft != null ? videoRegionBuilder.mLeft : 0;
                        int regionWidth = Math.max(finalRight - regionLeft, 0);
                        int regionHeight = Math.max(finalBottom - regionTop, 0);

                        // Shrink one dimension so the region keeps the video aspect ratio.
                        if ((float) regionWidth / (float) regionHeight > videoAspectRatio) {
                            regionWidth = (int) (regionHeight * videoAspectRatio);
                        } else {
                            regionHeight = (int) (regionWidth / videoAspectRatio);
                        }

                        // Alignment ordinal 1 centers the region, ordinal 2 aligns it to the far edge.
                        final int horizontalAlign = videoRegionBuilder.mHorizontalAlign.ordinal();
                        if (horizontalAlign == 1) {
                            // Splits the leftover horizontal space evenly; with the example above
                            // and equal widths nothing moves.
                            regionLeft += (finalRight - regionWidth - regionLeft) / 2;
                        } else if (horizontalAlign == 2) {
                            regionLeft = finalRight - regionWidth;
                        }

                        final int verticalAlign = videoRegionBuilder.mVerticalAlign.ordinal();
                        if (verticalAlign == 1) {
                            // Continuing the example, a centered region moves down by (1200 - 1080
                            // - 0) / 2 = 60 pixels.
                            regionTop += (finalBottom - regionHeight - regionTop) / 2;
                        } else if (verticalAlign == 2) {
                            regionTop = finalBottom - regionHeight;
                        }

                        final VideoRegion outputRegion = new VideoRegion(regionTop, regionLeft, regionWidth, regionHeight);

                        DLog.logf("Video surface parent layout size changed to (w=%s h=%s), Resizing video surface to (w=%s h=%s).",
                                parentWidth, parentHeight, outputRegion.getWidth(), outputRegion.getHeight());
                        // Applies the computed region through the base renderer's setVideoRegion.
                        setVideoRegion(outputRegion);
                    }
                }
            };
            parentLayout.addOnLayoutChangeListener(mLayoutChangeListener);
            // Remembered so removeLayoutChangeListener can detach this exact listener later.
            mParentLayout = parentLayout;
        }
    }

    @Override
    public void setPlaybackSpeed(final float playbackSpeed) {
        // Not supported by the OMX Renderer.
    }

    @Override
    public void setHdrStatus(final boolean isHdrSupported) {
        // Not supported by the OMX Renderer.
    }

    @Override
    public void dispose(final boolean isRendererErrorExpected) {
        // The listener is detached before the base disposes the renderer, so a later layout pass
        // cannot resize a disposed renderer.
        removeLayoutChangeListener();
        super.dispose(isRendererErrorExpected);
    }

    private void removeLayoutChangeListener() {
        if (mParentLayout != null && mLayoutChangeListener != null) {
            mParentLayout.removeOnLayoutChangeListener(mLayoutChangeListener);
        }
        mParentLayout = null;
        // Cleared even when nothing was registered, so repeated calls do no harm.
        mLayoutChangeListener = null;
    }

    @Override
    public int initialize(@Nonnull final String contentUri,
                                       @Nonnull final String preparedDefaultCdmId,
                                       final boolean usePlaylistLibrary) throws PlaybackException {
        if (mRendererConfig.isLongLivedAIVPlayEnabled()) {
            // long-lived renderer instance flag
            mBehaviorFlags |= 1;
        }

        // getAndSet clears the request atomically, so only the next initialize among all instances
        // receives flag 2.
        if (INVALIDATE_OMXIL_STATE.getAndSet(false)) {
            // invalidate OMX state flag
            mBehaviorFlags |= 2;
        }
        // The binding is initialized with the flags and track adapters before the base initialize
        // receives the same flags.
        mOMXILRendererJni.initialize(mBehaviorFlags,
                                     new VideoTrackAdapter(contentUri),
                                     new AudioTrackAdapter());
        return super.initialize(mBehaviorFlags, 0, contentUri, preparedDefaultCdmId, usePlaylistLibrary);
    }

    @Override
    public void submitSample(@Nonnull final SampleHolder sample) throws PlaybackException {
        // Samples that already carry encryption info are left alone; clear samples get generated
        // clear-text encryption info, always when clear content goes to the secure path, or only
        // in encrypted sessions when interstitials do.
        if ((sample.mEncryptionInfo == null) &&
            (mSendClearContentToSecurePath ||
             (mIsConfiguredForEncryptedContent && mSendClearIntersititalsToSecurePath))) {
            sample.mEncryptionInfo = SampleEncryptionInfo.generateClearTextEncryptionInfo(sample.getSize());
        }

        super.submitSample(sample);
    }

    private OMXILRenderer(@Nonnull final ExecutorService playerExecutor,
                          @Nonnull final PlaybackConfig playbackConfig,
                          @Nonnull final OMXILRendererConfig rendererConfig,
                          @Nonnull final VideoRegionInterpolator videoRegionInterpolator,
                          @Nonnull final ZoomCalculator zoomCalculator,
                          @Nonnull final OMXILRendererJni omxilRendererJni,
                          @Nonnull final MediaDefaultConfiguration mediaDefaultConfiguration) {
        super(playerExecutor, playbackConfig, videoRegionInterpolator, zoomCalculator,
                omxilRendererJni, mediaDefaultConfiguration);

        mOMXILRendererJni = omxilRendererJni;
        mRendererConfig = rendererConfig;
        // Both secure-path settings are read once here and stay fixed for this instance's
        // lifetime.
        mSendClearContentToSecurePath = mRendererConfig.getSendClearContentToSecurePath();
        mSendClearIntersititalsToSecurePath = mRendererConfig.shouldSendClearIntersititalsToSecurePath();
        // Checked before the field is assigned, while the other arguments are handed to the base
        // constructor unchecked here.
        Preconditions.checkNotNull(mediaDefaultConfiguration, "mediaDefaultConfiguration");
        mMediaDefaultConfiguration = mediaDefaultConfiguration;
    }
}
