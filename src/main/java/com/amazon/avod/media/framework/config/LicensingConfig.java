package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.LicenseError;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Config class containing all of the constants related to Licensing system
 */
public class LicensingConfig extends MediaConfigBase {

    /**
     * Configuration values
     */
    private final TimeSpan DEFAULT_DRM_TIMEOUT = TimeSpan.fromSeconds(30);

    /** Default time-out in milliseconds for playready calls. */
    private final TimeConfigurationValue mCallTimeout = newTimeConfigurationValue("drm_playreadyCallTimeoutMilliseconds",
            DEFAULT_DRM_TIMEOUT, TimeUnit.MILLISECONDS);

    private final ConfigurationValue<Boolean> mKeyIdMismatchDetectionEnabled;

    /**
     * Error codes to check when deciding whether to suggest a store reset.
     */
    private final ConfigurationValue<Set<String>> mErrorsToSuggestDrmResetFor;

    /**
     * The value is in seconds. The 12-hour default is 12 * 3600 = 43200.
     */
    private final ConfigurationValue<Long> mWidevineNonStartedRentalFactorInSeconds;

    private final ConfigurationValue<Boolean> mIsSoftwarePlayReadyChallengeReplaySupported;

    /**
     * A configurable flag to enable/disable license rights validation during PlayReady initialization.
     */
    private final ConfigurationValue<Boolean> mIsLicenseRightsValidationEnabled;

    private final ConfigurationValue<Boolean> mResetDrmOnClearDataEnabled;

    private final ConfigurationValue<Boolean> mResetDrmForExternalCallersEnabled;

    private final ConfigurationValue<Boolean> mIsAndroidDrmFrameworkChallengeReplaySupported;

    /**
     * Private so that only Holder creates the instance. Field initializers such as mCallTimeout
     * have already run before this body, because Java runs them before the constructor body.
     */
    private LicensingConfig() {
        mKeyIdMismatchDetectionEnabled = newBooleanConfigValue("drm_playreadyKeyIdMismatchDetectionEnabled", true);
        // Codes are stored as decimal strings. The getter parses them with Long.decode, so server
        // values may also use hex such as "0x...".
        mErrorsToSuggestDrmResetFor = newSemicolonDelimitedStringSetConfigurationValue("drm_playreadyErrorsToSuggestDrmResetFor", new String[] {
                Integer.toString(LicenseError.DRM_E_SECURESTORE_CORRUPT.getIntegerErrorCode()),
                Integer.toString(LicenseError.DRM_E_INVALIDLICENSESTORE.getIntegerErrorCode()),
                Integer.toString(LicenseError.DRM_E_DEVCERTREADERROR.getIntegerErrorCode()),
                Integer.toString(LicenseError.DRM_E_DSTCORRUPTED.getIntegerErrorCode()),
                Integer.toString(LicenseError.DRM_E_DSTBLOCKMISMATCH.getIntegerErrorCode()),
                Integer.toString(LicenseError.DRM_E_DISKSPACE_ERROR.getIntegerErrorCode())});
        // 12 hours
        mWidevineNonStartedRentalFactorInSeconds = newLongConfigValue("playback_widevineNonStartedRentalFactorInSeconds", TimeUnit.HOURS.toSeconds(12));

        // Defaults to true; server-side config can set it to false.
        mIsSoftwarePlayReadyChallengeReplaySupported = newBooleanConfigValue("playback_isSoftwarePlayReadyChallengeReplaySupported", true);

        mIsLicenseRightsValidationEnabled = newBooleanConfigValue("playback_isLicenseRightsValidationEnabled", true);
        mResetDrmOnClearDataEnabled = newBooleanConfigValue("playback_resetDrmOnClearDataEnabled", true);
        mResetDrmForExternalCallersEnabled = newBooleanConfigValue("playback_resetDrmForExternalCallersEnabled", true);
        mIsAndroidDrmFrameworkChallengeReplaySupported =
                newBooleanConfigValue("playback_isAndroidDrmFrameworkChallengeReplaySupported", true);
    }

    /**
     * Lazily created through Holder, on the first call.
     */
    public static LicensingConfig getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Default: 30 seconds
     */
    public TimeSpan getCallTimeout() {
        // Stored in milliseconds under a key ending in Milliseconds. The 30 s default becomes
        // 30000 through TimeUnit conversion.
        return mCallTimeout.getValue();
    }

    /**
     * List of error codes to check when deciding whether to invoke reset.
     */
    public Set<Integer> getErrorsToSuggestDrmResetFor() {
        // A new set is built on every call. Entries that fail to parse are logged and dropped, so
        // a bad server value shrinks the set rather than throwing.
        return createIntegerSetFromConfigurationValueStringSet(mErrorsToSuggestDrmResetFor);
    }

    /**
     * Whether or not key id should be validated during license acquisition.
     * Default: true
     */
    public boolean getKeyIdMismatchDetectionEnabled() {
        return mKeyIdMismatchDetectionEnabled.getValue();
    }

    /**
     * Provide a config value for Widevine to use to limit non-started rental window.
     * Default: 12 hours
     */
    public long getWidevineNonStartedRentalFactorInSeconds() {
        // Default 43200, which is 12 hours in seconds.
        return mWidevineNonStartedRentalFactorInSeconds.getValue();
    }

    /**
     * Indicates whether the PlayReady challenge replay is supported
     */
    public boolean isSoftwarePlayReadyChallengeReplaySupported() {
        return mIsSoftwarePlayReadyChallengeReplaySupported.getValue();
    }

    /**
     * Returns {@code true} if we should  fully validate license rights during PlayReady initialization.
     */
    public boolean isLicenseRightsValidationEnabled() {
        return mIsLicenseRightsValidationEnabled.getValue();
    }

    /**
     * Returns {@code true} if we should attempt to reset PlayReady whenever we clear app data.
     */
    public boolean isResetDrmOnClearDataEnabled() {
        return mResetDrmOnClearDataEnabled.getValue();
    }

    /**
     * Returns {@code true} if we should handle DRM reset from external callers.
     */
    public boolean isResetDrmForExternalCallersEnabled() {
        return mResetDrmForExternalCallersEnabled.getValue();
    }

    /**
     * Returns {@code true} if we should handle challenge replay for Android drm framework.
     * Default: true
     */
    public boolean isAndroidDrmFrameworkChallengeReplaySupported() {
        return mIsAndroidDrmFrameworkChallengeReplaySupported.getValue();
    }

    /**
     * Holder for lazy, thread-safe creation of the single instance.
     */
    public static class Holder {
        public static final LicensingConfig INSTANCE = new LicensingConfig();

        private Holder() {}
    }
}
