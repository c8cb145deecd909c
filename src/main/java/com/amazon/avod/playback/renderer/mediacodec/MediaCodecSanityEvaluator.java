/*
 * Probes whether a MediaCodec decoder for one MIME type is fit for playback, and returns a plain
 * pass or fail. evaluateDecoderSanity runs a fixed sequence of checks, each able to fail early:
 * decoder lookup, an HE-AAC v2 profile check for AAC, a minimum size and frame-rate check,
 * instantiation of the optionally secure codec, and an encode-decode round trip on a worker thread
 * bounded by a timeout. Every check after the lookup runs only when auto scheme resolution is on,
 * and most also need their own config flag. A passed encode-decode test is remembered in shared
 * prefs per MIME type, so later calls skip it.
 */
package com.amazon.avod.playback.renderer.mediacodec;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Pair;
import android.util.Range;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.MediaSystemSharedPrefs;
import com.amazon.avod.media.playback.MediaCodecEnumerator;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.support.RendererSchemeResolverConfig;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * A static class to handle evaluation of the device codec.
 */
public class MediaCodecSanityEvaluator {
    /**
     * Minimum frame rate a decoder must both accept and achieve at the required resolution band.
     */
    private static final Double MIN_FPS = 23.97;
    /**
     * Prefix of the per-MIME-type prefs key that records a passed encode-decode test.
     */
    private static final String ENCODE_DECODE_EVALUATION_KEY = "EncodeDecodeEvaluation";
    /**
     * Only value ever written under that key; any other value read back means the test runs again.
     */
    private static final String PASS = "PASS";

    /**
     * Evaluate whether MediaCodec supports playback for {@code mimeType} on the current device.
     * @param mimeType Mime type to evaluate
     * @param requiresSecureDecoder true if secure decoder is required, false if secure decoding is not required
     * @param requiresHdSupport True if HD support is required
     * @param context the context
     * @return Whether MediaCodec supports playback for {@code mimeType}
     */
    public static boolean evaluateDecoderSanity(@Nonnull final String mimeType,
                                                   final boolean requiresSecureDecoder,
                                                   final boolean requiresHdSupport,
                                                   @Nonnull final Context context) {
        Preconditions.checkNotNull(mimeType, "mimeType");
        Preconditions.checkNotNull(context, "context");

        final Stopwatch stopWatch = Stopwatch.createStarted();

        // Looks up a decoder for this one MIME type; a null pair means there is no decoder, and
        // this is the only check not gated by config. The pair's first element is the type queried
        // for capabilities below.
        final Pair<String, MediaCodecInfo> decoderPair = MediaCodecEnumerator.INSTANCE.getSupportedCodec(ImmutableList.of(mimeType));
        if (decoderPair == null) {
            DLog.warnf("MediaCodecSanityEvaluator FAIL %s decoder not supported by MediaCodec, evaluation took: %s ms",
                       mimeType, stopWatch.elapsed(TimeUnit.MILLISECONDS));
            return false;
        }

        final boolean isAutoResolutionEnabled = RendererSchemeResolverConfig.getInstance().isAutoSchemeResolutionEnabled();

        final MediaCodecInfo codecInfo = decoderPair.second;

        // The HE-AAC v2 check applies only to AAC with auto resolution and its own flag on; any
        // exception while reading profiles counts as a failure.
        if (mimeType.equals(MediaFormat.MIMETYPE_AUDIO_AAC) && isAutoResolutionEnabled
                && MediaDefaultConfiguration.INSTANCE.mIsHEAACV2EvaluationEnabled.getValue().booleanValue()) {
            try {
                final MediaCodecInfo.CodecProfileLevel[] profileLevels = codecInfo.getCapabilitiesForType(decoderPair.first).profileLevels;
                boolean foundHeAacV2Profile = false;
                for (final MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
                    // AACObjectHE_PS (0x1d) or higher indicates HE-AAC v2 support
                    if (profileLevel.profile >= MediaCodecInfo.CodecProfileLevel.AACObjectHE_PS) {
                        DLog.logf("MediaCodecSanityEvaluator HE-AAC v2 profile is supported: AACObjectHE_PS or higher found");
                        foundHeAacV2Profile = true;
                        break;
                    }
                }

                // An empty profile list also ends here as a failure.
                if (!foundHeAacV2Profile) {
                    DLog.warnf("MediaCodecSanityEvaluator FAIL %s HE-AAC v2 profile not supported by MediaCodec, evaluation took: %s ms",
                            mimeType, stopWatch.elapsed(TimeUnit.MILLISECONDS));
                    return false;
                }
            } catch (final Exception ex) {
                DLog.warnf("MediaCodecSanityEvaluator FAIL %s HE-AAC v2 profile not supported by MediaCodec, encountered exception: %s",
                        mimeType, ex);
                return false;
            }
        }

        // For non-video codecs getVideoCapabilities returns null, so this block passes through;
        // for video, the band is 1080p when HD is required and SD otherwise.
        if (isAutoResolutionEnabled && RendererSchemeResolverConfig.getInstance().isMediaCodecVideoCapabilitiesEvaluationEnabled()) {
            try {
                final MediaCodecInfo.CodecCapabilities decoderCapabilities = codecInfo.getCapabilitiesForType(decoderPair.first);
                final MediaCodecInfo.VideoCapabilities videoCapabilities = decoderCapabilities.getVideoCapabilities();
                if (videoCapabilities != null) {
                    final VideoResolution.ResolutionBand resolutionBand =
                            requiresHdSupport ? VideoResolution.ResolutionBand.HD_1080P : VideoResolution.ResolutionBand.SD;
                    final int minWidth = resolutionBand.getMinWidth();
                    final int minHeight = resolutionBand.getMinHeight();
                    // The decoder must accept the band's minimum size at MIN_FPS. The lower end of
                    // its achievable rate at that size must also not fall below MIN_FPS. A null
                    // achievable range does not count as a failure.
                    if (!videoCapabilities.areSizeAndRateSupported(minWidth, minHeight, MIN_FPS)) {
                        DLog.warnf("MediaCodecSanityEvaluator FAIL size and rate not supported: mimeType=%s, minWidth=%s, minHeight=%s,"
                                           + " minFps=%s, evaluation took %s ms",
                                   mimeType, minWidth, minHeight, MIN_FPS, stopWatch.elapsed(TimeUnit.MILLISECONDS));
                        return false;
                    }
                    final Range<Double> achievableRates = videoCapabilities.getAchievableFrameRatesFor(minWidth, minHeight);

                    if (achievableRates != null && achievableRates.getLower() < MIN_FPS) {
                        DLog.warnf("MediaCodecSanityEvaluator FAIL insufficient achievable frame rate %s: mimeType=%s, minWidth=%s, "
                                           + "minHeight=%s, minFps=%s, evaluation took %s ms",
                                   achievableRates, mimeType, minWidth, minHeight, MIN_FPS, stopWatch.elapsed(TimeUnit.MILLISECONDS));
                        return false;
                    }
                }
            } catch (final Exception ex) {
                DLog.warnf("MediaCodecSanityEvaluator video capabilities evaluation FAIL, encountered %s", ex);
                return false;
            }
        }

        String codecName = codecInfo.getName();

        // The secure variant is named by appending .secure to the base decoder name; for example,
        // X becomes X.secure, and that name is the one instantiated and logged.
        if (requiresSecureDecoder) {
            codecName += ".secure";
        }

        ScheduledExecutorService executorService = null;
        try {
            // Only instantiate and release the codec, without configuring it.
            // Do not instantiate the codec if the scheme is not auto resolved.
            if (isAutoResolutionEnabled && RendererSchemeResolverConfig.getInstance().isMediaCodecBasicSanityEvaluationEnabled()) {
                // createByCodecName throws when no codec has that name, and the catch below turns
                // that into a failure.
                MediaCodec.createByCodecName(codecName).release();
                DLog.logf("Instantiated codec %s for mimeType=%s, requiresSecureDecoder=%s, evaluation took %s ms",
                          codecName, mimeType, requiresSecureDecoder, stopWatch.elapsed(TimeUnit.MILLISECONDS));
            }

            final MediaSystemSharedPrefs prefs = MediaSystemSharedPrefs.SingletonHolder.INSTANCE;
            // For example, the key for AVC is EncodeDecodeEvaluation:video/avc.
            final String evaluationKey = String.format("%s:%s", ENCODE_DECODE_EVALUATION_KEY, mimeType);

            if (EncodeDecodeSanityEvaluator.isMimeTypeSupported(mimeType)) {
                if (isAutoResolutionEnabled && RendererSchemeResolverConfig.getInstance().isEncodeDecodeSanityEvaluationEnabled()) {
                    // A stored PASS skips the round trip; failures are never stored, so a failed
                    // or timed-out test runs again on the next call.
                    if (!PASS.equals(prefs.readFromPrefs(evaluationKey))) {
                        final ScheduledExecutorBuilder builder = ScheduledExecutorBuilder.newBuilderFor(MediaCodecSanityEvaluator.class);
                        builder.withProfilerTraceLevel(Profiler.TraceLevel.VERBOSE);
                        builder.withFixedThreadPoolSize(1);
                        executorService = builder.build();
                        final EncodeDecodeSanityTask task = new EncodeDecodeSanityTask(mimeType, requiresHdSupport);
                        final Future<Void> future = executorService.submit(task);
                        // Waits at most the sanity timeout; a TimeoutException or the task's
                        // exception reaches the catch and fails the evaluation, and PASS is
                        // written only after a clean return.
                        future.get(MediaDefaultConfiguration.INSTANCE.mSanityEvaluationTimeoutMillis.getValue().longValue(),
                                TimeUnit.MILLISECONDS);
                        prefs.writeToPrefs(evaluationKey, PASS);
                    }
                }
            }
        } catch (final Exception ex) {
            // The logged codec name includes .secure when a secure decoder was requested, even if
            // instantiation was skipped.
            DLog.warnf("MediaCodecSanityEvaluator FAIL codec=%s, mimeType=%s, error=%s, evaluation took %s ms",
                       codecName, mimeType, ex, stopWatch.elapsed(TimeUnit.MILLISECONDS));
            return false;
        } finally {
            if (executorService != null) {
                // shutdown does not cancel a round trip still running after a timeout.
                executorService.shutdown();
            }
        }

        DLog.logf("MediaCodecSanityEvaluator PASS codec=%s, mimeType=%s, evaluation took %s ms",
                  codecName, mimeType, stopWatch.elapsed(TimeUnit.MILLISECONDS));
        return true;
    }

    /**
     * Callable wrapper that lets the encode-decode test run on the bounded worker thread; the
     * private constructor means only the enclosing class can create it.
     */
    public static class EncodeDecodeSanityTask implements Callable<Void> {
        private final String mMimeType;
        private final boolean mRequiresHdSupport;

        private EncodeDecodeSanityTask(final String mimeType, final boolean requiresHdSupport) {
            mMimeType = mimeType;
            mRequiresHdSupport = requiresHdSupport;
        }

        @Override
        public Void call() throws PlaybackException {
            final EncodeDecodeSanityEvaluator sanityEvaluator = new EncodeDecodeSanityEvaluator();
            sanityEvaluator.testEncodeDecodeVideoFromBufferToBuffer(mMimeType, mRequiresHdSupport);
            return null;
        }
    }
}
