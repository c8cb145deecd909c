/*
 * Reports a device's playback capabilities, mostly as fixed answers: HD and Dolby Digital Plus
 * supported, HDR and multi-key decryption not, only the None HDR format, no bitrate cap and
 * hardware playback support info. AV1 and HEVC are probed through the codec enumerator. UHD is
 * checked through the display-size system property with a fallback to the display mode evaluator,
 * and Atmos through a platform setting holding JSON. The constructor reads the firmware version
 * and decides once whether Atmos detection runs, so both stay fixed for the life of the instance.
 * HEVC support requires, in order, firmware at or above the configured minimum, no ChromeOS when
 * that detection is on, a decoder found, and no software decoder on devices flagged by the
 * playback config.
 */
package com.amazon.avod.media.playback.support;

import android.media.MediaCodecInfo;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Pair;

import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.PlaybackWeblabs;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.MediaCodecEnumerator;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants.HdrFormat;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.playbackclient.config.PlaybackConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Examines single device for playback support.
 */
public class DefaultDeviceCapabilityDetector implements DeviceCapabilityDetector {
    /**
     * UNKNOWN is the fallback when the build property is missing; it is not numeric, so parsing it
     * throws and the firmware version becomes -1.
     */
    private static final String UNKNOWN = "unknown";
    private static final String RO_BUILD_VERSION_NUMBER = "ro.build.version.number";

    /**
     * {@link Pattern} to parse display size string output from Android system.
     */
    private static final Pattern DISPLAY_SIZE_PATTERN = Pattern.compile("([0-9]+)x([0-9]+)");
    /**
     * Read through SystemProperties and expected to match DISPLAY_SIZE_PATTERN, for example
     * "3840x2160".
     */
    private static final String DISPLAY_SIZE_SYSTEM_PROPERTY_KEY = "sys.display-size";

    /**
     * A HEVC decoder whose name starts with this prefix counts as software decoding.
     */
    private static final String SOFTWARE_DECODER_PREFIX = "OMX.google.";

    @Nonnull
    public final MediaDefaultConfiguration mMediaConfig;

    @Nonnull
    public final MediaCodecEnumerator mCodecEnumerator;

    @Nonnull
    private final MediaSystemSharedContext mSharedContext;

    @Nonnull
    private final PlaybackConfig mPlaybackConfig;

    @Nonnull
    private final RendererSchemeResolverConfig mRendererConfig;

    /**
     * Captured once in the constructor; -1 when the property is missing or not numeric.
     */
    private final long mFirmwareVersionNum;

    // Constants for detecting Atmos on Fire TV, see {@link isDolbyDigitalPlusWithAtmosSupported}
    private static final String FOS_AUDIO_CAPABILITY = "audio_platform_capabilities";
    /**
     * These keys walk a JSON value shaped like {"audiocaps":{"atmos":{"enabled":true}}} stored
     * under FOS_AUDIO_CAPABILITY.
     */
    private static final String FOS_AUDIO_CAPABILITY_AUDIOCAPS = "audiocaps";
    private static final String FOS_AUDIO_CAPABILITY_ATMOS = "atmos";
    private static final String FOS_AUDIO_CAPABILITY_ENABLED = "enabled";
    /**
     * Set once in the constructor from configuration or the experiment treatment; when false,
     * Atmos is reported as supported without reading the platform setting.
     */
    @Nonnull
    public final Boolean mIsAtmosDeviceDetectionEnabled;

    /**
     * Constructs instance with default dependencies.
     * @param context the media system shared context.
     */
    public DefaultDeviceCapabilityDetector(@Nonnull final MediaSystemSharedContext context) {
        // Binds the process-wide default configurations, codec enumerator and renderer config.
        this(context, MediaDefaultConfiguration.INSTANCE, MediaCodecEnumerator.INSTANCE, PlaybackConfig.SingletonHolder.INSTANCE,
             RendererSchemeResolverConfig.getInstance());
    }

    @Nonnull
    @Override
    public DeviceCapability getDeviceCapability() {
        // The same shared instance is returned on every call.
        return DEFAULT_DEVICE_CAPABILITY_INSTANCE;
    }

    @Override
    public int getHighestSustainableBitrate() {
        // Integer.MAX_VALUE places no bitrate cap from this detector.
        return Integer.MAX_VALUE;
    }

    @Nonnull
    @Override
    public PlaybackSupportInfo getPlaybackSupportInfo() {
        return PlaybackSupportInfo.SUPPORTED_HARDWARE;
    }

    @Nonnull
    @Override
    public List<String> getSupportedAudioCodecs() {
        return mMediaConfig.mDefaultSupportedAudioCodecs.getValue();
    }

    @Nonnull
    @Override
    public ImmutableList<PlaybackResourceServiceConstants.HdrFormat> getSupportedHdrFormats() {
        return ImmutableList.of(PlaybackResourceServiceConstants.HdrFormat.None);
    }

    /**
     * Returns if <code>AV1</code> decoding is supported.
     * @return True if an AV1 decoder is available, false otherwise.
     */
    @Override
    public boolean isAv1Supported() {
        final Pair<?, MediaCodecInfo> codecPair
                = mCodecEnumerator.getSupportedCodec(mMediaConfig.getMimeTypesByFourCC("av01"));
        if (codecPair == null) {
            DLog.logf("No AV1 decoder found");
            return false;
        }

        return true;
    }

    @Override
    public boolean isDolbyDigitalPlusSupported() {
        return true;
    }

    @Override
    public boolean isDolbyDigitalPlusWithAtmosSupported() {
        // With detection off, Atmos is reported as supported unconditionally.
        if (!mIsAtmosDeviceDetectionEnabled) {
            return true;
        }
        String atmosCapabilities = Settings.Global.getString(
                mSharedContext.getAppContext().getContentResolver(),
                FOS_AUDIO_CAPABILITY
        );
        // A missing setting means the platform gives no Atmos toggle, so Atmos is treated as
        // unsupported.
        if (atmosCapabilities == null) {
            DLog.logf("Platform-level atmos setting is not available on this FOS version, "
                    + "defaulting to not support");
            return false;
        }
        // Any missing key or wrongly typed value throws JSONException and yields false; for
        // example, {"audiocaps":{}} fails when looking up "atmos".
        try {
            JSONObject atmosSettings = new JSONObject(atmosCapabilities);
            JSONObject audioSettings = atmosSettings.getJSONObject(FOS_AUDIO_CAPABILITY_AUDIOCAPS);
            JSONObject softwareAtmosSettings = audioSettings.getJSONObject(FOS_AUDIO_CAPABILITY_ATMOS);
            return softwareAtmosSettings.getBoolean(FOS_AUDIO_CAPABILITY_ENABLED);
        } catch (final JSONException e) {
            DLog.logf("Fail to detect Atmos capability: %s", e);
            return false;
        }
    }

    @Override
    public boolean isHdSupported() {
        return true;
    }

    @Override
    public boolean isHdrSupported() {
        return false;
    }

    /**
     * Returns if <code>HEVC</code> decoding is supported.
     * @return True if a usable HEVC decoder is available, false otherwise.
     */
    @Override
    public boolean isHevcSupported() {
        // The cheap firmware comparison runs before the ChromeOS and codec checks. For example,
        // firmware 500 against a minimum of 600 returns false without enumerating codecs.
        if (isHevcDisabledByFirmwareVersionLow(mFirmwareVersionNum,
                mMediaConfig.mMinimumFirmwareVersionNumEnableHEVC.getValue())) {
            return false;
        }
        // The ChromeOS check runs only when its detection is enabled in the renderer config.
        if (mRendererConfig.isChromeOsDetectionEnabled() && mRendererConfig.isChromeOs(mSharedContext.getAppContext())) {
            DLog.warnf("HEVC is disabled as the underlying platform is running ChromeOS.");
            return false;
        }
        final Pair<?, MediaCodecInfo> codecPair
                = mCodecEnumerator.getSupportedCodec(mMediaConfig.getHevcMimeTypes());
        if (codecPair == null) {
            DLog.logf("No HEVC decoder found");
            return false;
        }

        MediaCodecInfo codecInfo = codecPair.second;
        // A software decoder is rejected only when the playback config flags the device; on other
        // devices a software HEVC decoder is accepted.
        if (codecInfo.getName().startsWith(SOFTWARE_DECODER_PREFIX) && mPlaybackConfig.isAmazonDevice()) {
            DLog.warnf("Software HEVC decoder detected %s but AIV.Play does not support software decoding.",
                    codecInfo.getName());
            return false;
        }

        return true;
    }

    @Override
    public boolean isMultiKeyDecryptionSupported(@Nonnull final ContentType contentType) {
        return false;
    }

    /**
     * UHD is decided by the display only when the renderer config asks for it; otherwise it is
     * reported as supported.
     */
    public boolean isDisplayUhdCapable() {
        // Check system property first before checking Android framework.
        if (this.mRendererConfig.shouldConsiderDisplayResolutionForUHDCapabilityDetection()) {
            // A null default makes a missing property fail validation, which falls through to the
            // display mode evaluator instead of rejecting UHD outright.
            String displaySizeOutput = SystemProperties.get(DISPLAY_SIZE_SYSTEM_PROPERTY_KEY, null);
            if (validateSystemPropertySupportsUhd(displaySizeOutput)) {
                return true;
            }
            return DisplayModeAndToneMappingEvaluator.isDisplayUhdCapable(mSharedContext.getAppContext());
        }
        return true;
    }

    @Override
    public boolean isUhdSupported() {
        return isDisplayUhdCapable();
    }

    /**
     * @param displaySizeOutput the value of the display size system property
     * @return true if displaySizeOutput matches regex and falls in the ultra HD resolution band
     */
    public boolean validateSystemPropertySupportsUhd(final String displaySizeOutput) {
        if (Strings.isNullOrEmpty(displaySizeOutput)) {
            DLog.logf("Uhd video not supported; system property %s not found", DISPLAY_SIZE_SYSTEM_PROPERTY_KEY);
            return false;
        }

        // matches() requires the whole string to fit, so "3840x2160p" or a value with spaces is
        // rejected.
        final Matcher matcher = DISPLAY_SIZE_PATTERN.matcher(displaySizeOutput);
        if (!matcher.matches()) {
            DLog.logf("Uhd video not supported; system property %s = %s not readable as screen resolution",
                    DISPLAY_SIZE_SYSTEM_PROPERTY_KEY, displaySizeOutput);
            return false;
        }

        // Width and height come from the two captured groups, and the band check then decides;
        // only ULTRA_HD passes.
        final VideoResolution resolution = new VideoResolution(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                                                               -1.0);
        if (resolution.getResolutionBand() != VideoResolution.ResolutionBand.ULTRA_HD) {
            DLog.logf("Uhd video not supported; system property %s = %s declares insufficient screen resolution %s",
                    DISPLAY_SIZE_SYSTEM_PROPERTY_KEY, displaySizeOutput, resolution);
            return false;
        }

        return true;
    }

    /**
     * Returns the device firmware(F/W) version. If there is a non-numeric F/W version string,
     * parsing will fail and it will return -1.
     */
    private long getFirmwareVersionNum() {
        try {
            // Any non-numeric value, including the "unknown" fallback or "12.3", throws
            // NumberFormatException and is mapped to -1.
            return Long.parseLong(SystemProperties.get(RO_BUILD_VERSION_NUMBER, UNKNOWN));
        } catch (final NumberFormatException numberFormatException) {
            DLog.warnf("Firmware version number is not numeric");
            return -1;
        }
    }

    /**
     * Determines if the device's firmware version is lower than the lowest version to support HEVC, returning true if this is the case
     * (indicating that HEVC can not be used based on the firmware version).
     * @param deviceFirmwareVersionNumber The device firmware version number, |-1| if parsing failed
     * @param minimumFirmwareVersionNumberEnableHEVC Lowest Firmware version number that has HEVC support
     */
    public boolean isHevcDisabledByFirmwareVersionLow(final long deviceFirmwareVersionNumber,
                                                      final long minimumFirmwareVersionNumberEnableHEVC) {
        // The comparison is strict, so a firmware version equal to the minimum keeps HEVC enabled;
        // -1 disables it whenever the minimum is 0 or above.
        return deviceFirmwareVersionNumber < minimumFirmwareVersionNumberEnableHEVC;
    }

    public DefaultDeviceCapabilityDetector(@Nonnull final MediaSystemSharedContext sharedContext,
            @Nonnull final MediaDefaultConfiguration mediaConfig, @Nonnull final MediaCodecEnumerator codecEnumerator,
            @Nonnull final PlaybackConfig playbackConfig, @Nonnull final RendererSchemeResolverConfig rendererSchemeResolverConfig) {
        mSharedContext = Preconditions.checkNotNull(sharedContext, "sharedContext");
        mMediaConfig = Preconditions.checkNotNull(mediaConfig, "mediaConfig");
        mCodecEnumerator = Preconditions.checkNotNull(codecEnumerator, "codecEnumerator");
        mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        mRendererConfig = Preconditions.checkNotNull(rendererSchemeResolverConfig, "rendererSchemeResolverConfig");
        // Read after the fields are set, and only once, so a firmware change while running is not
        // seen.
        mFirmwareVersionNum = getFirmwareVersionNum();

        // The configuration flag wins outright; the experiment is consulted only when that flag is
        // off and its own weblab flag is on.
        boolean atmosDetectionEnabled = false;
        if (mMediaConfig.mIsAtmosDeviceDetectionEnabled.getValue()) {
            atmosDetectionEnabled = true;
        } else if (mMediaConfig.mIsAtmosDeviceDetectionWeblabEnabled.getValue()) {
            // If the map has no entry for this key, detection stays off.
            final MobileWeblab atmosDetectionWeblab = PlaybackWeblabs.PLAYBACK_WEBLABS_MAP.get(
                    "AIVPLAYERS_FIRETV_ATMOS_DETECTION_421724");
            if (atmosDetectionWeblab != null) {
                // The experiment is triggered before its treatment is read; any treatment other
                // than C turns detection on.
                atmosDetectionWeblab.trigger();
                if (atmosDetectionWeblab.getCurrentTreatment() != WeblabTreatment.C) {
                    atmosDetectionEnabled = true;
                }
            }
        }
        mIsAtmosDeviceDetectionEnabled = atmosDetectionEnabled;
    }

    /**
     * One shared capability instance, built at class initialization and returned by
     * getDeviceCapability.
     */
    public static final DeviceCapability DEFAULT_DEVICE_CAPABILITY_INSTANCE = new DeviceCapability(2,
                                                                                                   1200,
                                                                                                   true, true);
}
