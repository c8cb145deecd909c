/*
 * Decides whether the MediaCodec renderer paired with MediaDrm can play on this device, and builds
 * that renderer. initialize must run first: it creates the MediaDrm session, may pre-load
 * MediaDrm, and builds the capability detector around that same session, which createRenderer and
 * the getters then hand out. isAvailable picks a DRM scheme once, then checks the AAC and AVC
 * decoders and runs a time-bounded DRM sanity task. Under auto scheme resolution it also derives a
 * maximum playback profile from the HDCP level, HEVC/AV1 decoder support and display capability.
 * The result is stored for getAvailabilityStatus, which throws until isAvailable has stored one.
 */
package com.amazon.avod.playback.renderer.mediacodec;

import android.content.Context;
import android.media.MediaDrmResetException;
import android.media.MediaFormat;
import android.media.UnsupportedSchemeException;

import com.amazon.avod.media.drm.MediaDrmSanityEvaluator;
import com.amazon.avod.media.drm.MediaDrmSession;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.support.AvailabilityCode;
import com.amazon.avod.media.playback.support.AvailabilityStatus;
import com.amazon.avod.media.playback.support.DeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.DisplayModeAndToneMappingEvaluator;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.MediaCodecDeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeOverrides;
import com.amazon.avod.media.playback.support.RendererSchemeResolverConfig;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.upscaler.UpscalerConfig;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implements the {@link RendererScheme} for the {@link MediaCodecRenderer}
 */
public class MediaCodecMediaDrmRendererScheme implements RendererScheme {

    /**
     * Fixed scheme type returned by getSchemeType.
     */
    private static final RendererSchemeType mRendererSchemeType = RendererSchemeType.MEDIACODEC_MEDIADRM;
    /**
     * Set only by initialize; before that, createRenderer passes null for it and the getters
     * return null.
     */
    private MediaSystemSharedContext mContext;
    private MediaCodecDeviceCapabilityDetector mCapabilityDetector;
    private MediaDrmSession mDrmFramework;

    /**
     * This scheme loads no native libraries, so an immutable empty set is returned.
     */
    private final Set<LoadableNativeLibrary> mNativeLibraries = Collections.emptySet();

    /**
     * Null means not chosen yet; isAvailable fills it on its first call and keeps that choice for
     * every later call.
     */
    private DrmScheme mSupportedDrmScheme = null;
    /**
     * Stays null until an isAvailable call gets past the upscaler check and completes without an
     * exception.
     */
    private AvailabilityStatus mAvailabilityStatus;

    private final MediaDefaultConfiguration mMediaConfig;
    private final UpscalerConfig mUpscalerConfig;
    private final RendererSchemeResolverConfig mRendererSchemeResolverConfig;

    @Nonnull
    @Override
    public RendererSchemeType getSchemeType() {
        return mRendererSchemeType;
    }

    @Nonnull
    @Override
    public Set<LoadableNativeLibrary> getNativeLibraries() {
        return mNativeLibraries;
    }

    /**
     * Passes a null DRM scheme so that isAvailable resolves it from config, and uses the shared
     * config singletons.
     */
    public MediaCodecMediaDrmRendererScheme() {
        this(null, MediaDefaultConfiguration.INSTANCE, UpscalerConfig.getInstance(), RendererSchemeResolverConfig.getInstance());
    }

    /**
     * A non-null supportedDrmScheme skips the scheme choice in isAvailable; the three config
     * objects are required and checked for null.
     */
    @VisibleForTesting
    public MediaCodecMediaDrmRendererScheme(@Nullable final DrmScheme supportedDrmScheme, @Nonnull final MediaDefaultConfiguration mediaConfig,
                                     @Nonnull final UpscalerConfig upscalerConfig,
                                     @Nonnull final RendererSchemeResolverConfig rendererSchemeResolverConfig) {
        mSupportedDrmScheme = supportedDrmScheme;
        mMediaConfig = Preconditions.checkNotNull(mediaConfig, "mediaConfig");
        mUpscalerConfig = Preconditions.checkNotNull(upscalerConfig, "upscalerConfig");
        mRendererSchemeResolverConfig = Preconditions.checkNotNull(rendererSchemeResolverConfig, "rendererSchemeResolverConfig");
    }

    @Override
    public void initialize(@Nonnull final MediaSystemSharedContext context,
                           @Nonnull final MediaProfiler profiler,
                           @Nonnull final FileSystem fileSystem,
                           @Nonnull final PlaybackNativeLibrariesLoader librariesLoader,
                           @Nonnull RendererSchemeOverrides rendererSchemeOverrides) {
        Preconditions.checkNotNull(context, "context");
        mContext = context;

        // Widevine is forced only when the override forces Widevine and does not force software
        // PlayReady; the single & evaluates both getters but gives the same result as &&.
        mDrmFramework = new MediaDrmSession(rendererSchemeOverrides.getForceWidevine() &
                !rendererSchemeOverrides.getForceMediaCodecSwPlayReady());
        // Pre-load MediaDrm on startup when configured and not yet instantiated
        if (mDrmFramework.mMediaDrmConfig.mPreLoadMediaDrmOnStartup.getValue().booleanValue() && mDrmFramework.mMediaDrm == null) {
            final DrmScheme currentDrmScheme = mDrmFramework.getCurrentDrmScheme();
            // Failures here are only logged so that initialize still completes; a reset exception
            // is also handed back to the session to handle.
            try {
                mDrmFramework.instantiateMediaDrm(currentDrmScheme);
            } catch (final UnsupportedSchemeException ex) {
                DLog.warnf("Pre-loading MediaDrm with scheme %s failed with: %s", currentDrmScheme, ex);
            } catch (final MediaDrmResetException ex) {
                DLog.warnf("Pre-loading MediaDrm with scheme %s failed with: %s", currentDrmScheme, ex);
                mDrmFramework.handleMediaDrmResetException(ex);
            }
        }
        // Built after the session and given the same session object that createRenderer later
        // passes to the renderer.
        mCapabilityDetector = new MediaCodecDeviceCapabilityDetector(mContext, mDrmFramework);

    }

    /**
     * Does nothing; the chosen scheme and the stored status are kept across resets.
     */
    @Override
    public void notifyReset() {
    }

    @Nonnull
    @Override
    public DrmFramework getDrmFramework() {
        return mDrmFramework;
    }

    @Nonnull
    @Override
    public DeviceCapabilityDetector getCapabilityDetector() {
        return mCapabilityDetector;
    }

    @Nonnull
    @Override
    public AvailabilityStatus isAvailable(@Nonnull final Context context) {
        // Upscaler config can switch this scheme off before any codec or DRM probing; this early
        // return does not update mAvailabilityStatus.
        if (mUpscalerConfig.isUpscalerEnabled() && mUpscalerConfig.shouldDisableMCMDRendererSchemeIfUpscalerEnabled()) {
            return new AvailabilityStatus(AvailabilityCode.OFF_BY_CONFIG);
        }
        try {
            // Scheme choice order: auto resolution selects Widevine, then the DASH Widevine flag
            // selects it, otherwise PlayReady is used; for example, auto off and the Widevine flag
            // off gives PLAYREADY.
            if (mSupportedDrmScheme == null) {
                if (mRendererSchemeResolverConfig.isAutoSchemeResolutionEnabled()) {
                    mSupportedDrmScheme = DrmScheme.WIDEVINE;
                } else if (mMediaConfig.mDashConfig.isWidevineEnabled()) {
                    mSupportedDrmScheme = DrmScheme.WIDEVINE;
                } else {
                    mSupportedDrmScheme = DrmScheme.PLAYREADY;
                }
            }
            mAvailabilityStatus = isAvailableForDrmScheme(mSupportedDrmScheme, context);
        } catch (final Exception ex) {
            // Any exception from probing becomes UNKNOWN_ERROR without being stored, so
            // getAvailabilityStatus keeps the previous result, or still throws if there is none.
            DLog.warnf("MediaCodecMediaDrmRendererScheme encountered unexpected error evaluating availability %s", ex);
            return new AvailabilityStatus(AvailabilityCode.UNKNOWN_ERROR);
        }
        return mAvailabilityStatus;
    }

    @Nonnull
    @Override
    public AvailabilityStatus getAvailabilityStatus() {
        Preconditions.checkState(mAvailabilityStatus != null, "Must call isAvailable() before calling getAvailabilityStatus()");
        return mAvailabilityStatus;
    }

    @Nonnull
    @Override
    public VideoRenderer createRenderer() {
        return new MediaCodecRenderer(mContext, mDrmFramework, mCapabilityDetector);
    }

    /**
     * Checks stop at the first failure, in this order: the AAC decoder without secure or HD needs,
     * then a secure HD AVC decoder, then the DRM sanity check, and finally the profile derivation,
     * which runs only under auto resolution. The HDCP level passed to the profile step comes from
     * the DRM status.
     */
    @Nonnull
    private AvailabilityStatus isAvailableForDrmScheme(@Nonnull final DrmScheme drmScheme, @Nonnull final Context context) {
        Preconditions.checkNotNull(drmScheme, "drmScheme");

        if (!MediaCodecSanityEvaluator.evaluateDecoderSanity(MediaFormat.MIMETYPE_AUDIO_AAC, false, false, context)) {
            DLog.warnf("AAC decoder not supported by MediaCodec!");
            return new AvailabilityStatus(AvailabilityCode.AUDIO_CODEC_UNSUPPORTED);
        }
        if (!MediaCodecSanityEvaluator.evaluateDecoderSanity(MediaFormat.MIMETYPE_VIDEO_AVC, true, true, context)) {
            DLog.warnf("AVC decoder not supported by MediaCodec!");
            return new AvailabilityStatus(AvailabilityCode.VIDEO_AVC_CODEC_UNSUPPORTED);
        }

        Preconditions.checkNotNull(drmScheme, "drmScheme");
        Preconditions.checkNotNull(context, "context");
        AvailabilityStatus drmAvailabilityStatus;
        // When the server disables the DRM check, AVAILABLE is assumed without touching MediaDrm,
        // and the profile step below still runs on that status under auto resolution.
        if (!RendererSchemeResolverConfig.getInstance().isMediaDrmSanityEvaluatorEnabled()) {
            DLog.logf("Skipping Drm sanity evaluation as it is disabled by server config.");
            drmAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.AVAILABLE);
        } else {
            // Run the DRM sanity evaluation on a single worker thread, bounded by the sanity evaluation timeout
            final ScheduledExecutorBuilder builder = ScheduledExecutorBuilder.newBuilderFor(MediaDrmSanityEvaluator.class);
            builder.withProfilerTraceLevel(Profiler.TraceLevel.VERBOSE);
            builder.withFixedThreadPoolSize(1);
            final ScheduledThreadPoolExecutor executor = builder.build();
            // Each call builds its own single-thread executor; the untyped Future result is cast
            // to AvailabilityStatus.
            final Future future = executor.submit(new MediaDrmSanityEvaluator.DrmSanityEvaluationTask(drmScheme, context));
            try {
                drmAvailabilityStatus = (AvailabilityStatus) future.get(MediaDefaultConfiguration.INSTANCE.getSanityEvaluationTimeoutMillis(),
                        TimeUnit.MILLISECONDS);
            } catch (final TimeoutException | InterruptedException | ExecutionException ex) {
                // Timeout, interruption and a task exception all map to DRM_SANITY_TIMEOUT, so the
                // status alone does not tell which one happened; the log line keeps the cause.
                drmAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.DRM_SANITY_TIMEOUT);
                DLog.warnf("MediaDrm %s sanity check timed out due to: %s", drmScheme, ex);
            } finally {
                // shutdown accepts no new work but does not interrupt a task still running after a
                // timeout, so that task may finish in the background.
                executor.shutdown();
            }
        }

        if (!drmAvailabilityStatus.isAvailable()) {
            return drmAvailabilityStatus;
        }

        // Only auto resolution derives a profile; otherwise the DRM status is returned as it is.
        if (mRendererSchemeResolverConfig.isAutoSchemeResolutionEnabled()) {
            return getProfiledAvailabilityStatus(context, drmAvailabilityStatus.getMaxHdcpLevel());
        }

        return drmAvailabilityStatus;
    }

    /**
     * Maps the HDCP level and decoder and display support to the highest profile. Below level 2 it
     * fails outright. Without a working secure HEVC decoder the result is HD. With HEVC, AV1
     * support selects the AV1 variants. Within each variant, no HDR gives the HD tier, HDR without
     * UHD gives HDR, and both give UHD_HDR. HDR and UHD each need level 5 or more; for example,
     * level 3 with HEVC, AV1 off and an HDR display gives HD_HEVC.
     */
    @Nonnull
    private AvailabilityStatus getProfiledAvailabilityStatus(@Nonnull final Context context, final int maxHdcpLevel) {
        ThirdPartyProfileName maxProfileName;
        if (maxHdcpLevel < 2) {
            DLog.warnf("MediaDrm HDCP level: %s not sufficient for HD playback!", maxHdcpLevel);
            return new AvailabilityStatus(AvailabilityCode.HDCP_INSUFFICIENT_SECURITY_LEVEL);
        }

        final boolean hevcSupported = MediaCodecSanityEvaluator.evaluateDecoderSanity(MediaFormat.MIMETYPE_VIDEO_HEVC, true, true, context);
        // AV1 is probed only when config allows it; otherwise it counts as unsupported.
        final boolean av1Supported = mRendererSchemeResolverConfig.isAv1CodecEvaluationEnabled()
                ? MediaCodecSanityEvaluator.evaluateDecoderSanity(MediaFormat.MIMETYPE_VIDEO_AV1, true, true, context)
                : false;

        boolean isHdrSupported = false;
        if (mRendererSchemeResolverConfig.isDisplayToneMappingEvaluationEnabled()){
            // HDR needs both the HDCP threshold and at least one HDR format reported for the
            // display.
            isHdrSupported = (maxHdcpLevel >= 5) && !DisplayModeAndToneMappingEvaluator.getSupportedHdrFormats(context).isEmpty();
        } else {
            DLog.warnf("Display tone mapping evaluation is disabled by config, HDR = None.");
        }
        boolean isUhdCapable = false;
        if (mRendererSchemeResolverConfig.isDisplayResolutionEvaluationEnabled()){
            // UHD needs the display, the decoder and the HDCP level to all qualify; && skips the
            // remaining checks once one is false.
            isUhdCapable = DisplayModeAndToneMappingEvaluator.isDisplayUhdCapable(context)
                    && DisplayModeAndToneMappingEvaluator.isDecoderUhdCapable()
                    && (maxHdcpLevel >= 5);
        } else {
            DLog.warnf("Display resolution evaluation is disabled by config, UHD = false.");
        }

        if (!hevcSupported) {
            // Without HEVC, HD is returned at once and the HDR and UHD results are ignored.
            return new AvailabilityStatus(AvailabilityCode.AVAILABLE, ThirdPartyProfileName.HD, maxHdcpLevel, true);
        } else if (!av1Supported) {
            if (!isHdrSupported){
                maxProfileName = ThirdPartyProfileName.HD_HEVC;
            } else if (!isUhdCapable) {
                maxProfileName = ThirdPartyProfileName.HDR;
            } else {
                maxProfileName = ThirdPartyProfileName.UHD_HDR;
            }
        } else {
            if (!isHdrSupported){
                maxProfileName = ThirdPartyProfileName.HD_AV1;
            } else if (!isUhdCapable) {
                maxProfileName = ThirdPartyProfileName.HDR_AV1;
            } else {
                maxProfileName = ThirdPartyProfileName.UHD_HDR_AV1;
            }
        }

        return new AvailabilityStatus(AvailabilityCode.AVAILABLE, maxProfileName, maxHdcpLevel, true);
    }
}
