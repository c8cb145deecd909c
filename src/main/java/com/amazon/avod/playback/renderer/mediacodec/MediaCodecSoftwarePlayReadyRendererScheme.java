/*
 * Decides whether the device can play content through Android MediaCodec decoders under a software
 * PlayReady DRM session, and builds the renderer for that path. The outer scheme forwards every
 * call to one shared MediaCodecRendererSchemeApi17 instance and keeps only its own copy of the
 * last availability result. Callers should run initialize before createRenderer,
 * getCapabilityDetector or getDrmFramework, because those return or pass on the objects initialize
 * creates, and should run isAvailable before getAvailabilityStatus, which otherwise throws.
 * isAvailable probes AAC audio, then AVC video, then HEVC if configured, then AV1 if configured to
 * pick the playback profile.
 */
package com.amazon.avod.playback.renderer.mediacodec;

import android.content.Context;
import android.media.MediaFormat;

import com.amazon.avod.drm.SoftwarePlayReadyNativeLibrary;
import com.amazon.avod.media.drm.SoftwarePlayReadyDrmSession;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.support.AvailabilityCode;
import com.amazon.avod.media.playback.support.AvailabilityStatus;
import com.amazon.avod.media.playback.support.DeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.MediaCodecDeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeOverrides;
import com.amazon.avod.media.playback.support.RendererSchemeResolverConfig;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * This class determines the server side encrypted formats that can be played by {@link
 * RendererSchemeType#MEDIACODEC_SOFTWAREPLAYREADY}.
 *
 * <p>MEDIACODEC_SOFTWAREPLAYREADY RendererScheme is for playing encrypted formats using
 * Android media codecs with a software PlayReady DRM session.
 *
 * @see RendererSchemeType
 */
public class MediaCodecSoftwarePlayReadyRendererScheme implements RendererScheme
{
    /**
     * Null until isAvailable runs on this instance; it holds the same object the shared inner
     * scheme stored on that call.
     */
    private AvailabilityStatus mAvailabilityStatus;

    @Override
    public RendererSchemeType getSchemeType()
    {
        return MediaCodecRendererSchemeApi17.INSTANCE.getSchemeType();
    }

    @Override
    public VideoRenderer createRenderer()
    {
        return MediaCodecRendererSchemeApi17.INSTANCE.createRenderer();
    }

    @Override
    public void initialize(@Nonnull final MediaSystemSharedContext mediaSystemSharedContext,
                           @Nonnull final MediaProfiler mediaProfiler,
                           @Nonnull final FileSystem fileSystem,
                           @Nonnull final PlaybackNativeLibrariesLoader nativeLibrariesLoader,
                           @Nonnull final RendererSchemeOverrides rendererSchemeOverrides)
    {
        MediaCodecRendererSchemeApi17.INSTANCE.initialize(mediaSystemSharedContext,
                                                          mediaProfiler,
                                                          fileSystem,
                                                          nativeLibrariesLoader,
                                                          rendererSchemeOverrides);
    }

    @Nonnull
    @Override
    public AvailabilityStatus isAvailable(@Nonnull final Context appContext)
    {
        // The inner scheme also records this status, but the outer copy is what
        // getAvailabilityStatus below reads, so it must be set here and not only delegated.
        mAvailabilityStatus = MediaCodecRendererSchemeApi17.INSTANCE.isAvailable(appContext);
        return mAvailabilityStatus;
    }

    @Override
    public AvailabilityStatus getAvailabilityStatus()
    {
        // Guava checkState throws IllegalStateException with this message when isAvailable has
        // never been called on this outer instance.
        Preconditions.checkState(mAvailabilityStatus != null,
                                 "Must call isAvailable() before calling getAvailabilityStatus()");
        return mAvailabilityStatus;
    }

    @Override
    public Set<LoadableNativeLibrary> getNativeLibraries()
    {
        return MediaCodecRendererSchemeApi17.INSTANCE.getNativeLibraries();
    }

    @Override
    public void notifyReset()
    {
        // The inner notifyReset does nothing, so a reset leaves the DRM session, detector and both
        // cached statuses in place.
        MediaCodecRendererSchemeApi17.INSTANCE.notifyReset();
    }

    @Override
    public DeviceCapabilityDetector getCapabilityDetector() {
        return MediaCodecRendererSchemeApi17.INSTANCE.getCapabilityDetector();
    }

    @Override
    public DrmFramework getDrmFramework() {
        return MediaCodecRendererSchemeApi17.INSTANCE.getDrmFramework();
    }

    public static class MediaCodecRendererSchemeApi17 implements RendererScheme
    {
        /**
         * Single shared instance behind every outer scheme, so initialize called through any outer
         * object replaces mContext, mDrmFramework and mCapabilityDetector for all of them.
         */
        private static final MediaCodecRendererSchemeApi17 INSTANCE =
                new MediaCodecRendererSchemeApi17();

        private static final RendererSchemeType mRendererSchemeType =
                RendererSchemeType.MEDIACODEC_SOFTWAREPLAYREADY;
        /**
         * Built once per instance and returned as-is by getNativeLibraries, so every caller sees
         * the same immutable set.
         */
        private final Set<LoadableNativeLibrary> mNativeLibraries =
                ImmutableSet.of(new SoftwarePlayReadyNativeLibrary());
        private MediaSystemSharedContext mContext;
        private SoftwarePlayReadyDrmSession mDrmFramework;
        private final RendererSchemeResolverConfig mRendererSchemeResolverConfig;
        private AvailabilityStatus mAvailabilityStatus;
        private MediaCodecDeviceCapabilityDetector mCapabilityDetector;

        private MediaCodecRendererSchemeApi17()
        {
            // The config object is fetched once here, but its HEVC, AV1 and auto-resolution flags
            // are read again on each isAvailable call.
            mRendererSchemeResolverConfig = RendererSchemeResolverConfig.getInstance();
        }

        @Override
        public RendererSchemeType getSchemeType()
        {
            return mRendererSchemeType;
        }

        @Override
        public VideoRenderer createRenderer()
        {
            // Passes whatever initialize last stored; before initialize all three arguments are
            // still null.
            return new MediaCodecRenderer(mContext, mDrmFramework, mCapabilityDetector);
        }

        @Override
        public void initialize(@Nonnull final MediaSystemSharedContext mediaSystemSharedContext,
                               @Nonnull final MediaProfiler mediaProfiler,
                               @Nonnull final FileSystem fileSystem,
                               @Nonnull final PlaybackNativeLibrariesLoader nativeLibrariesLoader,
                               @Nonnull final RendererSchemeOverrides rendererSchemeOverrides)
        {
            // Guava checkNotNull throws NullPointerException with the message "context" before any
            // field is touched.
            Preconditions.checkNotNull(mediaSystemSharedContext, "context");
            mContext = mediaSystemSharedContext;
            // The DRM session is created first because the capability detector on the next step
            // takes it as a constructor argument.
            mDrmFramework = new SoftwarePlayReadyDrmSession(mediaSystemSharedContext.getAppContext(),
                                                            fileSystem,
                                                            nativeLibrariesLoader);
            mCapabilityDetector =
                    new MediaCodecDeviceCapabilityDetector(mediaSystemSharedContext, mDrmFramework);
            // The session is initialized only after the detector holds a reference to it, and it
            // is the last step here.
            mDrmFramework.initialize();
        }

        @Nonnull
        @Override
        public AvailabilityStatus isAvailable(@Nonnull final Context appContext)
        {
            // Check we have a usable AAC audio decoder
            final boolean checkExtendedAudioSupport = false;
            // Both flags go in as false, so this first gate uses the plainest AAC check; if it
            // fails, video decoders are never probed.
            final boolean checkSurroundSoundSupport = false;
            if (!MediaCodecSanityEvaluator.evaluateDecoderSanity(
                    MediaFormat.MIMETYPE_AUDIO_AAC,
                        checkExtendedAudioSupport,
                        checkSurroundSoundSupport,
                        appContext)) {
                // Stored before returning so a later getAvailabilityStatus on the inner scheme
                // reports this failure rather than an older result.
                mAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.AUDIO_CODEC_UNSUPPORTED);
                return mAvailabilityStatus;
            }

            // Check we have an avc codec at all
            final boolean checkForHw = false;
            // checkForHw fills both boolean parameters with false for the AVC, HEVC and AV1 probes
            // alike.
            if (MediaCodecSanityEvaluator.evaluateDecoderSanity(MediaFormat.MIMETYPE_VIDEO_AVC,
                                                                checkForHw,
                                                                checkForHw,
                                                                appContext)) {
                // HEVC can only block availability when the config flag is on; with the flag off a
                // device lacking HEVC still counts as available.
                if(mRendererSchemeResolverConfig.isHevcEvaluationForMediaCodecSoftwarePlayreadyEnabled()
                        && !MediaCodecSanityEvaluator.evaluateDecoderSanity(MediaFormat.MIMETYPE_VIDEO_HEVC,
                                                                            checkForHw, checkForHw, appContext)) {
                    mAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.VIDEO_HEVC_CODEC_UNSUPPORTED);
                    return mAvailabilityStatus;
                }
                // Use the AV1 profile only when AV1 evaluation is enabled and an AV1 decoder is usable
                if(mRendererSchemeResolverConfig.isAv1EvaluationForMediaCodecSoftwarePlayreadyEnabled() &&
                        MediaCodecSanityEvaluator.evaluateDecoderSanity(MediaFormat.MIMETYPE_VIDEO_AV1, checkForHw, checkForHw, appContext)) {
                    // AV1 never makes the scheme unavailable; it only switches the profile.
                    // Example: HEVC flag on and HEVC usable, AV1 flag off, gives AVAILABLE with
                    // SD_MEDIACODEC_SOFTWARE_PLAYREADY.
                    mAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.AVAILABLE,
                            ThirdPartyProfileName.SD_MEDIACODEC_SOFTWARE_PLAYREADY_AV1,
                            mRendererSchemeResolverConfig.isAutoSchemeResolutionEnabled());
                } else{
                    mAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.AVAILABLE,
                            ThirdPartyProfileName.SD_MEDIACODEC_SOFTWARE_PLAYREADY,
                            mRendererSchemeResolverConfig.isAutoSchemeResolutionEnabled());
                }
            }
            else{
                // Reached when the AVC probe fails, whatever the HEVC or AV1 settings.
                mAvailabilityStatus = new AvailabilityStatus(AvailabilityCode.VIDEO_AVC_CODEC_UNSUPPORTED);
                return mAvailabilityStatus;
            }
            // Only reached from the AVC-success branch after one of the two AVAILABLE statuses was
            // set.
            return mAvailabilityStatus;
        }

        @Override
        public AvailabilityStatus getAvailabilityStatus()
        {
            Preconditions.checkState(mAvailabilityStatus != null,
                                     "Must call isAvailable() before calling getAvailabilityStatus()");
            return mAvailabilityStatus;
        }

        @Override
        public Set<LoadableNativeLibrary> getNativeLibraries()
        {
            return mNativeLibraries;
        }

        /**
         * Does nothing, so a reset keeps the session and detector that initialize built.
         */
        @Override
        public void notifyReset()
        {
            // no-op
        }

        @Override
        public DeviceCapabilityDetector getCapabilityDetector() {
            return mCapabilityDetector;
        }

        @Override
        public DrmFramework getDrmFramework() {
            // Null until initialize has run on this shared instance.
            return mDrmFramework;
        }
    }
}
