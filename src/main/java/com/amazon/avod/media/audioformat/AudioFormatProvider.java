/*
 * Chooses the playback audio format from the device's Dolby 5.1 capability flag and the customer
 * surround sound preference in AudioTrackConfig, through a lazily created singleton. A device
 * without that capability always gets STEREO. Otherwise the code reads the preference, or its
 * default when the customer preference setting is disabled, and lowers AC_3_7_1 to AC_3_5_1.
 */
package com.amazon.avod.media.audioformat;

import com.amazon.avod.config.DeviceCapabilityConfig;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.playbackclient.audiotrack.AudioTrackConfig;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Determines the audio format from the device's surround sound capability and the customer's
 * surround sound preference.
 */
public class AudioFormatProvider {
    public final AudioTrackConfig mAudioTrackConfig;
    public final DeviceCapabilityConfig mDeviceCapabilityConfig;

    /**
     * Volatile so a replacement set on one thread is seen by others; it starts as the empty
     * default, and determineAudioFormat only requires it to be non-null.
     */
    public volatile PlatformAudioSupport mPlatformAudioSupport;

    /**
     * Private so instances come only from SingletonHolder; both configs are read from their own
     * singletons and must be non-null.
     */
    private AudioFormatProvider() {
        final AudioTrackConfig audioTrackConfig = AudioTrackConfig.SingletonHolder.sInstance;
        final DeviceCapabilityConfig deviceCapabilityConfig = DeviceCapabilityConfig.Singleton.INSTANCE;
        mPlatformAudioSupport = new DefaultPlatformAudioSupport();
        mAudioTrackConfig = Objects.requireNonNull(audioTrackConfig);
        mDeviceCapabilityConfig = Objects.requireNonNull(deviceCapabilityConfig);
    }

    public AudioFormat determineAudioFormat() {
        final AudioTrackConfig audioTrackConfig = mAudioTrackConfig;
        Objects.requireNonNull(mPlatformAudioSupport);
        boolean mIsSurroundSoundCapable = mDeviceCapabilityConfig.mSupportsDolby5dot1.getValue();
        Objects.requireNonNull(mPlatformAudioSupport);
        Preconditions.checkNotNull(audioTrackConfig, "audioTrackConfig");

        if (!mIsSurroundSoundCapable) {
            return AudioFormat.STEREO;
        }

        final AudioFormat customerPreference;

        // With the preference setting disabled, the config default is used, not the value the
        // customer stored; for example, a stored AC_3_7_1 is ignored in favor of the default.
        if(audioTrackConfig.mEnableCustomerSurroundSoundPreference.getValue()) {
            customerPreference = audioTrackConfig.mCustomerSurroundSoundPreference.getValue();
        }
        else {
            customerPreference = audioTrackConfig.mCustomerSurroundSoundPreference.getDefaultValue();
        }

        // A 7.1 preference is downgraded to 5.1
        final AudioFormat downgradedAudioFormat;
        // Example: on a 5.1-capable device, preference AC_3_7_1 returns AC_3_5_1, while any other
        // preference, such as STEREO, passes through unchanged.
        if(AudioFormat.AC_3_7_1.equals(customerPreference)) {
            downgradedAudioFormat = AudioFormat.AC_3_5_1;
        } else {
            downgradedAudioFormat = customerPreference;
        }

        return downgradedAudioFormat;
    }

    /**
     * Holder for platform specific audio support.
     */
    public interface PlatformAudioSupport {
    }

    // Default, empty platform audio support
    public static class DefaultPlatformAudioSupport implements PlatformAudioSupport {
        private DefaultPlatformAudioSupport() {}
    }

    /**
     * Lazily holds the singleton instance.
     */
    public static class SingletonHolder {
        /**
         * JVM class initialization runs this once, on first access to SingletonHolder, which makes
         * the instance lazy.
         */
        public static final AudioFormatProvider INSTANCE = new AudioFormatProvider();

        private SingletonHolder() {}
    }
}
