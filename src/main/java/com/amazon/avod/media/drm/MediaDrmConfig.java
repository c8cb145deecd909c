/*
 * Holds the media DRM configuration switches in a single instance, created on first use of the
 * holder class. Each value is read through MediaConfigBase under a string key with a default.
 */
package com.amazon.avod.media.drm;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

public class MediaDrmConfig extends MediaConfigBase {
    public static final class SingletonHolder {
        public static final MediaDrmConfig INSTANCE = new MediaDrmConfig();

        private SingletonHolder() { }
    }

    /**
     * Returns the current value of the key declared below, which is false unless configured
     * otherwise.
     */
    public boolean shouldGenerateCryptoInfoForClearSamples(){
        return mGenerateCryptoInfoForClearSamples.getValue();
    }

    public final ConfigurationValue<Boolean> mGenerateCryptoInfoForClearSamples = newBooleanConfigValue(
            "mediadrm_generateCryptoInfoForClearSamples", false);

    public final ConfigurationValue<Boolean> mPreLoadMediaDrmOnStartup = newBooleanConfigValue(
           "mediadrm_preLoadMediaDrmOnStartup", true);

    public final ConfigurationValue<Boolean> mIsMediaDrmMultiSessionEnabled = newBooleanConfigValue(
            "mediadrm_multiSessionEnabled_2", false);

    /**
     * This value and the next are declared with ConfigType.SERVER. The others use the two-argument
     * overload without a type.
     */
    public final ConfigurationValue<Boolean> mIsMediaDrmChallengeReplayEnabled =
            newBooleanConfigValue("mediadrm_challengeReplayEnabled", false,
                                  ConfigType.SERVER);

    public final ConfigurationValue<Boolean> mMediaDrmReturnNullRightsForIAE =
            newBooleanConfigValue("playback_mediaDrmReturnNullRightsForIAE", true,
                                  ConfigType.SERVER);

    private MediaDrmConfig(){ }
}
