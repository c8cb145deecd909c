package com.amazon.avod.playback.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.error.MediaException;

import java.util.Set;

/**
 * Configuration around device reboot messaging and the set of errors.
 */
public class DeviceRebootErrorConfig extends MediaConfigBase {
    private DeviceRebootErrorConfig() { }

    /**
     * Provides singleton access to {@link DeviceRebootErrorConfig}.
     */
    public static class Holder {
        public static final DeviceRebootErrorConfig INSTANCE = new DeviceRebootErrorConfig();

        private Holder() { }
    }

    /**
     * The value is a semicolon-delimited list of hex error code strings; these three codes apply
     * when no value is set.
     */
    public final ConfigurationValue<Set<String>> mErrorsToSuggestDeviceReboot = newSemicolonDelimitedStringSetConfigurationValue("errorsToSuggestDeviceReboot",
        new String[]{"0xBAD00003", "0x80000000", "0x80001011"});

    /**
     * Whether the playback metadata available event is forwarded during a restart.
     */
    public final ConfigurationValue<Boolean> mForwardPlaybackMetadataAvailableEventDuringRestart = newBooleanConfigValue("playback_forwardPlaybackMetadataAvailableEventDuringRestart", true);

    /**
     * Mapping function based on the config
     * @param exception the playback failure to map
     * @return MediaErrorCode which may be a reboot device error
     */
    public MediaErrorCode getPlaybackError(final MediaException exception) {
        // Reads the list from Holder.INSTANCE, not from this instance, and converts it to integers
        // before matching exception.getIntegerErrorCode(). A match returns DEVICE_REBOOT_REQUIRED;
        // any other code returns the exception's own external code.
        return Holder.INSTANCE.
                createIntegerSetFromConfigurationValueStringSet(Holder.INSTANCE.mErrorsToSuggestDeviceReboot).
                contains(exception.getIntegerErrorCode()) ?
                StandardErrorCode.DEVICE_REBOOT_REQUIRED : exception.getErrorCode().getExternalCode();
    }
}
