/*
 * Holds the playback switches that steer renderer scheme resolution and the evaluation of playback
 * capabilities, shared through one lazily built instance. Most methods just read one
 * ConfigurationValue. A few mix a switch with a device check: Android TV through UiModeManager,
 * ChromeOS and Portal through PackageManager system features, and the emulator through a system
 * property. The constructor reads the configured third-party device profile and the device
 * identity once, from ThirdPartyConfigurationProfile and MediaSystemSharedDependencies. Both must
 * be ready before the first getInstance call, and isAutoSchemeResolutionEnabled and isAndroidTv
 * rely on those cached values.
 */
package com.amazon.avod.media.playback.support;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemProperties;

import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.PlaybackWeblabs;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityConfig;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

/**
 * Config for controlling renderer scheme resolution on Android and the evaluation of playback capabilities.
 */
public class RendererSchemeResolverConfig extends MediaConfigBase {
  /**
   * Passed to PackageManager.hasSystemFeature by isChromeOs; isPortalOs uses the Portal name below
   * the same way.
   */
  private static final String CHROME_OS_SYSTEM_FEATURE_NAME = "org.chromium.arc";

  private static final String PORTAL_OS_SYSTEM_FEATURE_NAME = "com.facebook.portal.sdk";

  /**
   * Read by isEmulator, where only the exact value "1" counts as an emulator.
   */
  private static final String EMULATOR_SYSTEM_PROPERTY = "ro.kernel.qemu";

  /**
   * Construction happens on first access to SingletonHolder.INSTANCE, so the first call here
   * triggers the constructor's reads of the shared dependencies.
   */
  public static RendererSchemeResolverConfig getInstance() {
    return SingletonHolder.INSTANCE;
  }

  private final ConfigurationValue<Boolean> mIsMultiRendererSchemeResolutionEnabled =
      newBooleanConfigValue("playback_isMultiRendererSchemeResolutionEnabled", true);

  private final ConfigurationValue<Boolean> mIsChromeOsDetectionEnabled =
      newBooleanConfigValue("playback_isChromeOsDetectionEnabled", true, ConfigType.SERVER);

  private final ConfigurationValue<Boolean> mIsPortalOsDetectionEnabled =
      newBooleanConfigValue("playback_isPortalOsDetectionEnabled", true, ConfigType.SERVER);

  private final ConfigurationValue<Boolean> mIsAndroidTvDetectionEnabled =
      newBooleanConfigValue("playback_isAndroidTvDetectionEnabled", true);

  private final ConfigurationValue<Boolean> mShouldDisableTelviNexRendererOnAndroidTv =
      newBooleanConfigValue("playback_shouldDisableTelviNexRendererOnAndroidTv", true);

  /**
   * Defaults to false, so isEmulator returns false even on an emulator unless this is switched on.
   */
  private final ConfigurationValue<Boolean> mIsEmulatorSupportEnabled =
      newBooleanConfigValue("playback_isEmulatorSupportEnabled", false, ConfigType.SERVER);

  /**
   * Fixed at construction from the configured profile string; it may be null, and
   * isAlreadySafelisted treats null as not safelisted.
   */
  private final ThirdPartyProfileName mProfileAsPerConfig;

  /**
   * Per-device availability read through isAvailableForDevice; it defaults to false, which keeps
   * auto scheme resolution off.
   */
  private final WhitelistBlacklistAvailabilityConfig mIsAutoSchemeResolutionEnabled =
      new WhitelistBlacklistAvailabilityConfig("playback_isAutoSchemeResolutionEnabled", false);

  /**
   * Only consulted when the configured profile is already beyond SD; it then decides whether auto
   * resolution may still run.
   */
  private final ConfigurationValue<Boolean> mIsAutoSchemeResolutionEnabledForSafelistedDevices =
      newBooleanConfigValue("playback_isAutoSchemeResolutionEnabledForSafelistedDevices", false, ConfigType.SERVER);

  private final ConfigurationValue<Boolean> mIsDisplayResolutionEvaluationEnabled =
      newBooleanConfigValue("playback_isDisplayResolutionEvaluationEnabled", false, ConfigType.SERVER);

  private final ConfigurationValue<Boolean> mIsDisplayToneMappingEvaluationEnabled =
      newBooleanConfigValue("playback_isDisplayToneMappingEvaluationEnabled", false, ConfigType.SERVER);

  private final ConfigurationValue<Boolean> mIsAv1CodecEvaluationEnabled =
      newBooleanConfigValue("playback_isAv1CodecEvaluationEnabled", false, ConfigType.SERVER);

  private final ConfigurationValue<Boolean> mIsHardwareAccelerationToggleEnabled =
      newBooleanConfigValue("playback_isHardwareAccelerationToggleEnabled", true, ConfigType.SERVER);

  private final ConfigurationValue<Boolean> mIsMediaCodecBasicSanityEvaluationEnabled =
      newBooleanConfigValue("playback_isMediaCodecBasicSanityEvaluationEnabled", true, ConfigType.SERVER);

  private final ConfigurationValue<Boolean> mIsEncodeDecodeSanityEvaluationEnabled =
      newBooleanConfigValue("playback_isEncodeDecodeSanityEvaluationEnabled", false, ConfigType.SERVER);

  private final ConfigurationValue<Boolean> mIsMediaCodecVideoCapabilitiesEvaluationEnabled =
      newBooleanConfigValue("playback_isMediaCodecVideoCapabilitiesEvaluationEnabled", false, ConfigType.SERVER);

  private final ConfigurationValue<Boolean> mIsMediaDrmSanityEvaluatorEnabled =
      newBooleanConfigValue("playback_isMediaDrmSanityEvaluatorEnabled", false, ConfigType.SERVER);

  private final ConfigurationValue<Boolean> mShouldConsiderDisplayResolutionForUHDCapabilityDetection =
      newBooleanConfigValue(
          "playback_shouldConsiderDisplayResolutionForUHDCapabilityDetection",
          true,
              ConfigType.SERVER);

  private final ConfigurationValue<Boolean> mShouldThrowInitializationExceptionInsteadOfISE =
      newBooleanConfigValue(
          "playback_shouldThrowInitializationExceptionInsteadOfISE",
          true,
              ConfigType.SERVER);

  /**
   * Defaults to true, but isMediaCodecSoftwarePlayreadyOverrideEnabled never reaches it for Amazon
   * devices.
   */
  private final WhitelistBlacklistAvailabilityConfig mIsMediaCodecSoftwarePlayreadyOverrideFor3pEnabled =
      new WhitelistBlacklistAvailabilityConfig("playback_isMediaCodecSoftwarePlayreadyOverrideFor3pEnabled", true);

  private final ConfigurationValue<Boolean> mIsHevcEvaluationForMediaCodecSoftwarePlayreadyEnabled =
      newBooleanConfigValue("playback_isHevcEvaluationForMediaCodecSoftwarePlayreadyEnabled", false);

  private final ConfigurationValue<Boolean> mIsAv1EvaluationForMediaCodecSoftwarePlayreadyEnabled =
      newBooleanConfigValue("playback_isAv1EvaluationForMediaCodecSoftwarePlayreadyEnabled", false);

  private final ConfigurationValue<Boolean> mShouldDirectLoadNativeLibraries =
      newBooleanConfigValue("playback_shouldDirectLoadNativeLibraries", false);

  /**
   * Cached at construction; isAndroidTv uses it to exclude Amazon devices from Android TV
   * detection.
   */
  private final DeviceIdentity mDeviceIdentity;

  private final ConfigurationValue<Boolean> mHandleHardwareToSoftwareRendererSchemeTransition =
      newBooleanConfigValue("playback_handleHardwareToSoftwareRendererSchemeTransition", true);

  /**
   * Exposed by its getter as the ConfigurationValue object itself rather than its Boolean value.
   */
  private final ConfigurationValue<Boolean> mHardwareAcceleratedRendererSchemeFlag =
      newBooleanConfigValue(
          "playback_hardwareAcceleratedRendererSchemeFlag", false, ConfigType.INTERNAL);

    /**
     * Gate checked before any weblab lookup in isMediaCodecMediaDrmOverrideWeblabEnabled; while it
     * is false the weblab is never read.
     */
    private final ConfigurationValue<Boolean> isMediaCodecMediaDrmEnabledViaWeblab =
      newBooleanConfigValue(
          "playback_mediaCodecMediaDrmEnabledViaWeblab", false, ConfigType.SERVER);

  /** Checks if we are on Android TV. */
  public boolean isAndroidTv(final Context context) {
    // A null context fails here with NullPointerException instead of being swallowed by the catch
    // below.
    Preconditions.checkNotNull(context, "context");

    // Any exception, including a failed service lookup or cast, is logged and the method falls
    // through to return false.
    try {
      final UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);

      // Short-circuit order means the mode type and identity are only read when detection is
      // enabled. Example: flag on, television mode, non-Amazon device gives true; the same on an
      // Amazon device gives false.
      return mIsAndroidTvDetectionEnabled.getValue() &&
          uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION &&
          !mDeviceIdentity.isAmazonDevice();
    } catch (Exception e) {
      DLog.warnf("Failed to detect if we are on AndroidTV: %s", e);
    }

    return false;
  }

  /** Are we auto-calculating the renderer scheme to play with? */
  public boolean isAutoSchemeResolutionEnabled() {
    // Example: profile SD makes the result equal device availability alone; a non-SD, non-null
    // profile also needs the safelisted-devices flag; a null profile behaves like SD.
    return mIsAutoSchemeResolutionEnabled.isAvailableForDevice() &&
        (!isAlreadySafelisted() || mIsAutoSchemeResolutionEnabledForSafelistedDevices.getValue());
  }

  /** Is the configured device profile already safelisted beyond SD? */
  private boolean isAlreadySafelisted() {
    // Null and the three SD variants count as not safelisted; every other profile value counts as
    // safelisted.
    return mProfileAsPerConfig != null &&
        mProfileAsPerConfig != ThirdPartyProfileName.SD &&
        mProfileAsPerConfig != ThirdPartyProfileName.SD_MEDIACODEC_SOFTWARE_PLAYREADY &&
        mProfileAsPerConfig != ThirdPartyProfileName.SD_MEDIACODEC_SOFTWARE_PLAYREADY_AV1;
  }

  public boolean isAv1CodecEvaluationEnabled() {
    return mIsAv1CodecEvaluationEnabled.getValue();
  }

  public ConfigurationValue<Boolean> getHardwareAcceleratedRendererSchemeFlag() {
    return mHardwareAcceleratedRendererSchemeFlag;
  }

  /** Checks if we are running on ChromeOS. */
  public boolean isChromeOs(final Context context) {
    // Null context throws here; failures from the package manager are logged and yield false.
    Preconditions.checkNotNull(context, "context");

    try {
      return context.getPackageManager()
          .hasSystemFeature(CHROME_OS_SYSTEM_FEATURE_NAME);
    } catch (Exception e) {
      DLog.warnf("Failed to detect if we are on ChromeOS: %s", e);
    }

    return false;
  }

  public boolean isChromeOsDetectionEnabled() {
    return mIsChromeOsDetectionEnabled.getValue();
  }

  public boolean isDisplayResolutionEvaluationEnabled() {
    return mIsDisplayResolutionEvaluationEnabled.getValue();
  }

  public boolean isDisplayToneMappingEvaluationEnabled() {
    return mIsDisplayToneMappingEvaluationEnabled.getValue();
  }

  /** Is the current device an emulator, with emulator support enabled? */
  public boolean isEmulator() {
    // The "unknown" default keeps a missing property from matching "1"; the server flag is only
    // read when the property says emulator.
    return SystemProperties.get(EMULATOR_SYSTEM_PROPERTY, "unknown").equals("1") &&
        mIsEmulatorSupportEnabled.getValue();
  }

  public boolean isEncodeDecodeSanityEvaluationEnabled() {
    return mIsEncodeDecodeSanityEvaluationEnabled.getValue();
  }

  public boolean isHardwareAccelerationToggleEnabled() {
    return mIsHardwareAccelerationToggleEnabled.getValue();
  }

  public boolean isHevcEvaluationForMediaCodecSoftwarePlayreadyEnabled() {
    return mIsHevcEvaluationForMediaCodecSoftwarePlayreadyEnabled.getValue();
  }

  public boolean isAv1EvaluationForMediaCodecSoftwarePlayreadyEnabled() {
    return mIsAv1EvaluationForMediaCodecSoftwarePlayreadyEnabled.getValue();
  }

  public boolean isMediaCodecBasicSanityEvaluationEnabled() {
    return mIsMediaCodecBasicSanityEvaluationEnabled.getValue();
  }

  public boolean isMediaCodecMediaDrmOverrideWeblabEnabled() {
    // Returns false without touching the weblab map when the gate flag is off.
    if (!isMediaCodecMediaDrmEnabledViaWeblab.getValue()) {
      return false;
    }
    // A missing map entry gives false; otherwise only treatment T1 enables the override.
    final MobileWeblab weblab = PlaybackWeblabs.PLAYBACK_WEBLABS_MAP.get("AIVPLAYERS_424771");
    return weblab != null && weblab.getCurrentTreatment().equals(WeblabTreatment.T1);
  }

  public boolean isMediaCodecSoftwarePlayreadyOverrideEnabled(final DeviceIdentity deviceIdentity) {
    Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");

    // Amazon devices always get false, whatever the per-device availability config says.
    if (deviceIdentity.isAmazonDevice()) {
      return false;
    }

    return mIsMediaCodecSoftwarePlayreadyOverrideFor3pEnabled.isAvailableForDevice();
  }

  public boolean isMediaCodecVideoCapabilitiesEvaluationEnabled() {
    return mIsMediaCodecVideoCapabilitiesEvaluationEnabled.getValue();
  }

  public boolean isMediaDrmSanityEvaluatorEnabled() {
    return mIsMediaDrmSanityEvaluatorEnabled.getValue();
  }

  public boolean isMultiRendererSchemeResolutionEnabled() {
    return mIsMultiRendererSchemeResolutionEnabled.getValue();
  }

  /** Checks if we are running on Portal OS. */
  public boolean isPortalOs(final Context context) {
    // Same pattern as isChromeOs: null context throws, and lookup failures are logged and return
    // false.
    Preconditions.checkNotNull(context, "context");

    try {
        return context.getPackageManager()
                .hasSystemFeature(PORTAL_OS_SYSTEM_FEATURE_NAME);
    } catch (Exception e) {
        DLog.warnf("Failed to detect if we are on Portal OS: %s", e);
    }

    return false;
  }

  public boolean shouldConsiderDisplayResolutionForUHDCapabilityDetection() {
    return mShouldConsiderDisplayResolutionForUHDCapabilityDetection.getValue();
  }

  public boolean shouldDirectLoadNativeLibraries() {
    return mShouldDirectLoadNativeLibraries.getValue();
  }

  /** Should the TelviNex renderer be disabled on Android TV? */
  public boolean shouldDisableTelviNexRendererOnAndroidTv() {
    return mShouldDisableTelviNexRendererOnAndroidTv.getValue();
  }

  public boolean shouldHandleHardwareToSoftwareRendererSchemeTransition() {
    return mHandleHardwareToSoftwareRendererSchemeTransition.getValue();
  }

  /** Should renderer issues be raised as initialization exceptions instead of {@link IllegalStateException}s? */
  public boolean shouldThrowInitializationExceptionInsteadOfISE() {
    // SDK-player mode forces true; the server flag is only read when the shared dependencies say
    // this is not the SDK player.
    return MediaSystemSharedDependencies.SingletonHolder.sInstance.isSDKPlayer() ||
        mShouldThrowInitializationExceptionInsteadOfISE.getValue();
  }

  private RendererSchemeResolverConfig() {
    // The profile is resolved once here, so later profile changes are not seen by
    // isAutoSchemeResolutionEnabled.
    mProfileAsPerConfig = ThirdPartyProfileName.fromProfileString(ThirdPartyConfigurationProfile.getInstance().getDeviceProfileName());
    // Dereferences the shared dependencies instance, so it must already be set when the singleton
    // is first built.
    mDeviceIdentity = MediaSystemSharedDependencies.SingletonHolder.sInstance.getDeviceIdentity();
  }

  public static final class SingletonHolder {
    /**
     * Created once, when the JVM first initializes this holder class.
     */
    public static final RendererSchemeResolverConfig INSTANCE = new RendererSchemeResolverConfig();

    private SingletonHolder() {}
  }
}
