/*
 * Chooses the ordered list of renderer schemes a device can play with. The three-argument
 * resolveSchemes builds a fixed priority list of scheme class names, each paired with an
 * availability config computed from the device type id, the overrides and config flags, and hands
 * it to the list overload. That overload walks the list in order. It skips entries turned off by
 * config, entries the nested factory cannot create, and entries that report themselves
 * unavailable, and keeps the rest, stopping after the first kept scheme unless multi-scheme
 * resolution is on. Every decision is appended to a shared resolution chain string, which is
 * logged and also put into the exception thrown when nothing is kept.
 */
package com.amazon.avod.playback.renderer;

import android.content.Context;

import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityConfig;
import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityProfileConfig;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileConfigData;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileConfigParser;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.support.AvailabilityCode;
import com.amazon.avod.media.playback.support.AvailabilityStatus;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeOverrides;
import com.amazon.avod.media.playback.support.RendererSchemeResolverConfig;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.pmet.EnumeratedPlaybackPmetMetrics;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.pmet.RendererSchemeAvailabilityPivot;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.Constructor;
import java.util.AbstractMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for resolving renderer schemes for given {@link Context}
 * at runtime.
 */
public class RendererSchemeResolver {

    // Third-party Android device types for which scheme availability is reported as a metric.
    private static final Set<String> ANDROID_3P_DEVICES_DTIDS = ImmutableSet.of(
            "A1MPSLFC7L5AFK",
            "A1PY8QQU9P0WJV",
            "A43PXU4ZN2AL1");

    /**
     * Device type ids for which the OMXIL scheme is enabled; being in this set also turns the
     * MediaCodec + MediaDrm scheme off, unless an override, the emulator flag, auto resolution or
     * the weblab flag turns it back on.
     */
    private static final Set<String> OMXIL_RENDERER_SCHEME_DTIDS =
            new ImmutableSet.Builder<String> ()
                .add(
                        "A2W5AJPLW5Q6YM"
                        ,"A2MJ2WHF2K4V21"
                        ,"AC5DXSR5G8JPX"
                        ,"A2TR7IN2V8NATY"
                        ,"ANDK8J66NR3L"
                        ,"AX5Q0TWIKDVK1"
                        ,"AXWOV4XZMCHP1"
                        ,"A3KMUO14KJF686"
                        ,"A831W44HZ8ZX9"
                        ,"A1CJBQKTERGM4W"
                        ,"A17PYKRA4ES6YB"
                        ,"AFRP7VQQ7US69"
                        ,"A2E50Q8IVZ79QG"
                        ,"ANSTXZRNSPRXT"
                        ,"A1KF4O3GA2MPZU"
                        ,"A2XEBUI9EJ55OK"
                        ,"A2VZ790DVVI91K"
                        ,"A7YWW3KUHA54O"
                        ,"A3DOA4P2WFIK9D"
                        ,"ABJRG3JXAY5JL"
                        ,"A2IK56KYGDHUVQ"
                        ,"AI00TLC8V1PCT"
                        ,"A2YWQEZX3UC3J1"
                        ,"A1EXS4KWCX7GYC"
                        ,"AM08S97P8ESGT"
                        ,"A3MEKX9EL7SW8T"
                        ,"A1GXILNJBV9CU7"
                        ,"A2CBAN119017AE"
                        ,"A3FO6QR7E7PFQX"
                        ,"A2EOVT31LL6KPV"
                        ,"A1FNA83TYYU3QK"
                        ,"A27OOP63XLO9TI"
                        ,"A3JB7490MR9K86"
                        ,"ANHPQG9GCMO4A"
                        ,"A234HDVPYTUVNS"
                        ,"AJ3B6LDE2HP5J"
                        ,"A2GZIBBOG0DCV4"
                        ,"A2E0SNTXJVT7WK"
                        ,"ADVBD696BHNV5"
                        ,"A12GXV8XMS007S"
                        ,"A2LWARUGJLBYEW"
                        ,"A3SNN7STP3MAW9"
                        ,"A2L2XAR79NB8LF"
                        ,"A30CIFXHZJQA05"
                        ,"A2RDJ5BI7KDD92"
                        ,"A1AAU7AIFRCQMO"
                        ,"AIEV7U38725PT"
                        ,"AIQEAO9TPRZWG"
                        ,"A2NX0Y9UV2GWHF"
                        ,"A390CW53E1P0G4"
                        ,"A2D0X18EHNKEOJ"
                        ,"A3JN21B5ZOWUAN"
                        ,"A1TG8VNKP4DSQR"
                        ,"A2XZMRZUFPEDN4"
                        ,"A2LJ4A527WOX9J"
                        ,"A2TIAYXTNQWU3T"
                        ,"ADP5BND5THPTX"
                        ,"A1H8RTR0E3Y362"
                        ,"AUNIXHOL9EVMI"
                        ,"AZKAGPPWORIRY"
                        ,"A324X3KDTS7NYA"
                        ,"A25521KS9QCAMD"
                        ,"AGQHFIWNI20PO"
                        ,"A27XSKZJJPVQA4"
                        ,"A1LCAPNEM1C36Z"
                        ,"A31POKKHZJR1J4"
                        ,"AOLDXB6WYN0UM"
                        ,"A2RJLFEH0UEKI9"
                        ,"AE5DW8GVLP9NX"
                        ,"AIE8AMJ60B7OK"
                        ,"A3ZKCWKG4097P"
                        ,"A2H1I0AR67NWAC"
                        ,"A3QXXOBP9MU5LY"
                        ,"A1BSQJM6E77NJE"
                        ,"AAJB0R7QJO84W"
                        ,"AO4A5QLO9663Q"
                        ,"A15MU3EQ4XZ3Y5"
                        ,"A3IWJ2DYJQRA3T"
                        ,"A1Q878J3NE8P81"
                        ,"A2M1CHUCI6RHN8"
                        ,"A6IUL9CVJZXRR"
                        ,"A1FYY15VCM5WG1"
                        ,"A1G2XVSR1VA5DI"
                        ,"A3SSWQ04XYPXBH"
                        ,"A2TX61L00VISA5"
                        ,"A1S15DUFSI8AUG"
                        ,"ALYWZPYF4JAIT"
                        ,"A2M4YX06LWP8WI"
                        ,"A3L0T0VL9A921N"
                )
                .build();

    /**
     * Shared status appended for schemes whose availability config says they are off; that check
     * happens before any instance is created.
     */
    private static final AvailabilityStatus OFF_BY_CONFIG =
            new AvailabilityStatus(AvailabilityCode.OFF_BY_CONFIG);
    /**
     * Shared status appended when the factory returns null for a scheme name.
     */
    private static final AvailabilityStatus NOT_FOUND_UPON_REFLECTION =
            new AvailabilityStatus(AvailabilityCode.NOT_FOUND_UPON_REFLECTION);

    /**
     * Turns a fully qualified class name into a scheme instance; it is passed in through the
     * constructor, so a different factory can be supplied.
     */
    private final RendererSchemeFactory mFactory;

    /**
     * Accumulates one entry per scheme considered, across every resolveSchemes call on this
     * instance, since nothing here clears it.
     */
    private final StringBuilder mResolutionChain;

    /**
     * Source of the per-call checks: auto resolution, Chrome OS, Android TV and the per-device
     * software PlayReady override.
     */
    private final RendererSchemeResolverConfig mConfig;

    private final PlaybackPmetMetricReporter mPlaybackPmetMetricReporter;

    /**
     * When false, resolution stops at the first available scheme.
     */
    private final boolean mIsMultiRendererSchemeResolutionEnabled;

    /**
     * When false, isChromeOs is never queried and Chrome OS plays no part in enabling the software
     * PlayReady scheme.
     */
    private final boolean mIsChromeOsDetectionEnabled;

    /**
     * Turns the TelviNex scheme off only in combination with a positive Android TV check.
     */
    private final boolean mShouldDisableTelviNexRendererOnAndroidTv;

    /**
     * An emulator enables both MediaCodec schemes whatever its device type.
     */
    private final boolean mIsEmulator;

    /**
     * When true, the MediaCodec + MediaDrm scheme is enabled for every device type, including
     * those in both sets above.
     */
    private final boolean isMediaCodecMediaDRMOverrideEnabled;

    /**
     * Set by getAvailableSchemes and read when reporting metrics; it stays null if only the list
     * overload of resolveSchemes has been used, and then no metric is sent.
     */
    private String mCurrentDeviceTypeId;

    public RendererSchemeResolver() {
        // Uses a fresh factory plus the config and metric reporter singletons.
        this(new RendererSchemeFactory(), RendererSchemeResolverConfig.getInstance(), PlaybackPmetMetricReporter.SingletonHolder.INSTANCE);
    }

    /**
     * All three dependencies are null-checked before the config is read for the cached flags.
     */
    public RendererSchemeResolver(
            final RendererSchemeFactory factory,
            final RendererSchemeResolverConfig config,
            final PlaybackPmetMetricReporter playbackPmetMetricReporter) {
        mFactory = Preconditions.checkNotNull(factory, "factory");
        mResolutionChain = new StringBuilder();
        mConfig = Preconditions.checkNotNull(config, "config");
        mPlaybackPmetMetricReporter = Preconditions.checkNotNull(playbackPmetMetricReporter, "playbackPmetMetricReporter");
        // These five flags are captured once here, so config changes after construction do not
        // reach this instance, while the other config checks in getAvailableSchemes run again on
        // each call.
        mIsMultiRendererSchemeResolutionEnabled = mConfig.isMultiRendererSchemeResolutionEnabled();
        mIsChromeOsDetectionEnabled = mConfig.isChromeOsDetectionEnabled();
        mShouldDisableTelviNexRendererOnAndroidTv = mConfig.shouldDisableTelviNexRendererOnAndroidTv();
        mIsEmulator = mConfig.isEmulator();
        isMediaCodecMediaDRMOverrideEnabled = mConfig.isMediaCodecMediaDrmOverrideWeblabEnabled();
    }

    /**
     * Appends a renderer's simple class name and availability status to the resolution chain.
     *
     * <p>The format will be: {@code <simple class name>:<availability status>>}
     */
    private void appendToResolutionChainStringAndReport(final String rendererSchemeName,
                                                        final AvailabilityStatus availabilityCode) {
        // Strips the package. For com.amazon.avod.playback.renderer.tate.OMXILRendererScheme the
        // text after the last dot is OMXILRendererScheme. A name with no dot gives index -1 + 1 =
        // 0 and is kept whole.
        final String shortRendererSchemeName = rendererSchemeName.substring(rendererSchemeName.lastIndexOf('.') + 1);
        // Each entry ends in '>', so three considered schemes give three name:status pairs in a
        // row, each followed by '>'.
        mResolutionChain.append(shortRendererSchemeName).append(":").append(availabilityCode).append(">");

        // Only the listed device types get a per-scheme availability counter;
        // ImmutableSet.contains returns false for a null id, so nothing is reported before the
        // device type is known.
        if (ANDROID_3P_DEVICES_DTIDS.contains(mCurrentDeviceTypeId)) {
            Preconditions.checkNotNull(shortRendererSchemeName, "rendererScheme");
            Preconditions.checkNotNull(availabilityCode, "availabilityStatus");
            // Each call reports one counter carrying a single pivot of short name and status.
            Profiler.reportCounterWithValueParameters(
                    EnumeratedPlaybackPmetMetrics.PLAYBACK_RENDERER_SCHEME_AVAILABILITY,
                    ImmutableList.of(ImmutableList.of(
                            new RendererSchemeAvailabilityPivot(shortRendererSchemeName, availabilityCode))));
        }
    }

    /**
     * @return All available renderer schemes and their configs for the current device.
     */
    private List<Map.Entry<String, WhitelistBlacklistAvailabilityConfig>> getAvailableSchemes(final Context appContext, final DeviceIdentity deviceIdentity,
                                                                                final RendererSchemeOverrides rendererSchemeOverrides) {

        // The device identity is waited on before its type id is read, because that id feeds most
        // of the enable flags below.
        deviceIdentity.waitOnInitialized();
        // Stored in a field so the reporting helper can gate metrics on it during the loop that
        // follows.
        mCurrentDeviceTypeId = deviceIdentity.getDeviceTypeId();

        // Profile names handed to each scheme's availability config.
        final String mediaCodecMediaDrmProfileName = "MediaCodecMediaDrm";
        final String mediaCodecSoftwarePlayReadyProfileName = "MediaCodecSoftwarePlayReady";
        final String OMXILProfileName = "OMXIL";
        final String telviNexProfileName = "TelviNex";

        // Auto scheme resolution enables both MediaCodec schemes; unlike the constructor flags, it
        // is read on every call.
        final boolean isAutoRenderSchemeResolutionEnabled = mConfig.isAutoSchemeResolutionEnabled();

        // OMXIL depends on the device type alone, with no override or flag.
        final boolean omxilEnabled = OMXIL_RENDERER_SCHEME_DTIDS.contains(mCurrentDeviceTypeId);

        // Example: a device in the OMXIL set, with no force override, not an emulator, and both
        // auto resolution and the weblab flag off, gets false. A device in neither set gets true
        // regardless of the other terms.
        final boolean mediaCodecMediaDrmEnabled = rendererSchemeOverrides.getForceMediaCodecMediaDrm()
                || (!OMXIL_RENDERER_SCHEME_DTIDS.contains(mCurrentDeviceTypeId)
                        && !ANDROID_3P_DEVICES_DTIDS.contains(mCurrentDeviceTypeId))
                || mIsEmulator
                || isAutoRenderSchemeResolutionEnabled || isMediaCodecMediaDRMOverrideEnabled;

        // Because of short-circuit order, isChromeOs is only called when detection is enabled, and
        // the per-device override check runs only when every earlier term is false.
        final boolean mediaCodecSoftwarePlayreadyEnabled = (mIsChromeOsDetectionEnabled && mConfig.isChromeOs(appContext))
                || mIsEmulator
                || rendererSchemeOverrides.getForceMediaCodecSwPlayReady()
                || isAutoRenderSchemeResolutionEnabled
                || mConfig.isMediaCodecSoftwarePlayreadyOverrideEnabled(deviceIdentity);

        // TelviNex is off only when the Android TV flag is set and the device is Android TV.
        final boolean disableTelviNexRendererScheme = mShouldDisableTelviNexRendererOnAndroidTv && mConfig.isAndroidTv(appContext);

        // Immutable builder will preserve order from input, which defines the priority of each of these renderer schemes.
        final ImmutableList.Builder<Map.Entry<String, WhitelistBlacklistAvailabilityConfig>> schemeBuilder = new ImmutableList.Builder<>();

        // MediaCodec + MediaDrm scheme.
        schemeBuilder.add(new AbstractMap.SimpleImmutableEntry<>(
                "com.amazon.avod.playback.renderer.mediacodec.MediaCodecMediaDrmRendererScheme",
                new WhitelistBlacklistAvailabilityProfileConfig(
                        mediaCodecMediaDrmProfileName,
                        ThirdPartyConfigurationProfile.getInstance(),
                        WhitelistBlacklistAvailabilityProfileConfig.generateDefaultProfileConfigValue(
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_HEVC),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HD_AV1),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.HDR_AV1),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.UHD_HDR_AV1)
                        ),
                        false,
                        ProfileConfigParser.BooleanProfileResultParser.getResultParser(),
                        mediaCodecMediaDrmEnabled)
        ));
        // MediaCodec + software PlayReady scheme, enabled on Chrome OS, emulators or by override.
        schemeBuilder.add(new AbstractMap.SimpleImmutableEntry<>(
                "com.amazon.avod.playback.renderer.mediacodec.MediaCodecSoftwarePlayReadyRendererScheme",
                new WhitelistBlacklistAvailabilityProfileConfig(
                        mediaCodecSoftwarePlayReadyProfileName,
                        ThirdPartyConfigurationProfile.getInstance(),
                        WhitelistBlacklistAvailabilityProfileConfig.generateDefaultProfileConfigValue(
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.SD_MEDIACODEC_SOFTWARE_PLAYREADY),
                                new ThirdPartyProfileConfigData(ThirdPartyProfileName.SD_MEDIACODEC_SOFTWARE_PLAYREADY_AV1)
                        ),
                        false,
                        ProfileConfigParser.BooleanProfileResultParser.getResultParser(),
                        mediaCodecSoftwarePlayreadyEnabled)
        ));
        // OMXIL scheme, enabled only for the listed device types.
        schemeBuilder.add(new AbstractMap.SimpleImmutableEntry<>(
                "com.amazon.avod.playback.renderer.tate.OMXILRendererScheme",
                new WhitelistBlacklistAvailabilityConfig(
                        OMXILProfileName,
                        omxilEnabled)
        ));
        // TelviNex scheme, lowest priority; can be disabled on Android TV by config.
        schemeBuilder.add(new AbstractMap.SimpleImmutableEntry<>(
                "com.amazon.avod.playback.renderer.telvinex.TelviNexRendererScheme",
                new WhitelistBlacklistAvailabilityConfig(
                        telviNexProfileName,
                        !disableTelviNexRendererScheme)
        ));
        // Priority order: MediaCodec + MediaDrm, MediaCodec + software PlayReady, OMXIL, TelviNex.
        return schemeBuilder.build();
    }

    /**
     * Returns the chain accumulated so far, including entries from earlier resolutions on this
     * instance.
     */
    public String getResolutionChain() {
        return mResolutionChain.toString();
    }

    /**
     * @param appContext               Used to check hardware device characteristics for deciding availability.
     * @param deviceIdentity           Used to check the device type id for deciding availability.
     * @param rendererSchemeOverrides  Overrides on top of config to determine Renderer scheme activation
     */
    public ImmutableList<RendererScheme> resolveSchemes(final Context appContext, final DeviceIdentity deviceIdentity,
                                                      final RendererSchemeOverrides rendererSchemeOverrides) throws MediaException {
        // Builds the priority list for this device and resolves it; this is the only path that
        // sets the device type id used for metric gating.
        return resolveSchemes(appContext, getAvailableSchemes(appContext, deviceIdentity, rendererSchemeOverrides));
    }

    /**
     * @param appContext Used to check hardware device characteristics for deciding availability.
     */
    public ImmutableList<RendererScheme> resolveSchemes(final Context appContext,
                                                        final List<Map.Entry<String, WhitelistBlacklistAvailabilityConfig>> schemes)
        throws MediaException {

        // Null arguments fail here, before any entry is appended to the chain.
        Preconditions.checkNotNull(appContext, "appContext");
        Preconditions.checkNotNull(schemes, "schemes");

        final ImmutableList.Builder<RendererScheme> rendererSchemesBuilder = new ImmutableList.Builder<>();

        // Iterates in list order, which is priority order; the label is only the target of
        // continue, while break leaves the loop directly.
        schemeLoop: for (int i = 0; i < schemes.size(); ++i) {
            final Map.Entry<String, WhitelistBlacklistAvailabilityConfig> schemeAndConfig = schemes.get(i);
            final String scheme = schemeAndConfig.getKey();

            // Config-disabled schemes are skipped before the factory runs, so their classes are
            // never loaded.
            if (!schemeAndConfig.getValue().isAvailableForDevice()) {
                DLog.logf("Skipping %s because it is disabled by server config or weblab", scheme);
                // The status is recorded even though no instance exists, so the chain lists every
                // scheme considered.
                appendToResolutionChainStringAndReport(scheme, OFF_BY_CONFIG);
                continue schemeLoop;
            }

            // A new instance is created on each resolution call.
            final RendererScheme rendererScheme = mFactory.createScheme(scheme);
            // Null covers both a missing class and a failed construction; the chain records both
            // with the same status.
            if (rendererScheme == null) {
                DLog.logf("Skipping %s because it was not found via reflection", scheme);
                appendToResolutionChainStringAndReport(scheme, NOT_FOUND_UPON_REFLECTION);
                continue schemeLoop;
            }
            // The scheme's own check decides, and its returned status goes into the chain
            // whichever way it falls.
            final AvailabilityStatus availabilityCode = rendererScheme.isAvailable(appContext);
            if (availabilityCode.isAvailable()) {
                // Used only in the log line; the chain entry is built from the configured class
                // name.
                final String rendererSchemeName = rendererScheme.getClass().getSimpleName();
                appendToResolutionChainStringAndReport(scheme, availabilityCode);
                DLog.logf("Adding %s to renderer scheme list", rendererSchemeName);
                rendererSchemesBuilder.add(rendererScheme);

                // Example: with this flag off and MediaCodec + MediaDrm available, the loop ends
                // there, the result holds one scheme, and later schemes never appear in the chain.
                if (!mIsMultiRendererSchemeResolutionEnabled) {
                    DLog.warnf("Multi renderer scheme resolution is disabled.");
                    break;
                }
            } else {
                // An unavailable scheme does not stop the loop, so a lower-priority scheme can
                // still be picked.
                DLog.logf("Skipping %s because it is unavailable: %s", scheme, availabilityCode);
                appendToResolutionChainStringAndReport(scheme, availabilityCode);
            }

        }

        final ImmutableList<RendererScheme> rendererSchemes = rendererSchemesBuilder.build();
        // An empty result means every entry was off, not created or unavailable, or the list
        // itself was empty. The message carries the whole chain, including entries from earlier
        // calls.
        if (rendererSchemes.isEmpty()) {
            throw new PlaybackException(PlaybackException.PlaybackError.INTERNAL_FATAL_ERROR,
                    String.format(Locale.US, "No supported rendering scheme found, Resolution chain: %s", mResolutionChain));

        }
        DLog.logf("Resolved %s renderer schemes: %s", rendererSchemes.size(), getResolutionChain());
        // The list keeps priority order, so index 0 is the preferred scheme.
        return rendererSchemes;
    }

    /**
     * Creates RendererSchemes by reflection from their fully-qualified class names.
     */
    public static class RendererSchemeFactory {

        /**
         * Given a fully-qualified scheme name, create the RendererScheme.
         *
         * @param fullyQualifiedSchemeName The fully-qualified name of the scheme class
         * @return The created scheme, or null if a scheme by the given name wasn't found.
         */
        public RendererScheme createScheme(final String fullyQualifiedSchemeName) {
            Preconditions.checkNotNull(fullyQualifiedSchemeName, "fullyQualifiedSchemeName");

            final Class<?> schemeClass;
            try {
                // Class.forName also initializes the class; failures during linking or static
                // initialization are Errors, not Exceptions, so neither catch here handles them.
                schemeClass = Class.forName(fullyQualifiedSchemeName);
            } catch (final ClassNotFoundException e) {
                // A missing class yields null instead of an exception, and the resolver records
                // that as NOT_FOUND_UPON_REFLECTION.
                return null;
            }

            final Object schemeObject;
            try {
                // Uses the public no-argument constructor. A class without one, or whose
                // constructor throws, is caught below. It then comes back as null, the same as a
                // missing class.
                final Constructor<?> constructor = schemeClass.getConstructor();
                schemeObject = constructor.newInstance();
            } catch (final Exception e) {
                return null;
            }

            // The new object is passed through CastUtils.castTo and returned as a RendererScheme.
            return CastUtils.castTo(schemeObject, RendererScheme.class);
        }
    }

}
