/*
 * Holds the presentation cache's tunable settings as configuration values with built-in defaults,
 * exposed through a singleton that is created on first access to SingletonHolder. Three settings
 * are boolean switches, and one is a time threshold for matching a spec's start time.
 */
package com.amazon.avod.playbackclient.presentation;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;

import java.util.concurrent.TimeUnit;

public class PresentationCacheConfig extends MediaConfigBase {
    public final TimeConfigurationValue mSpecStartTimeMatchThreshold;
    public final ConfigurationValue<Boolean> mPreferContentIdForVideoSpecMatch;
    public final ConfigurationValue<Boolean> mShouldDisableWhisperCacheDuringPreinit;
    public final ConfigurationValue<Boolean> mShouldUseCachedNetworkInfo;

    private PresentationCacheConfig() {
        // Defaults: the whisper cache stays enabled during preinit, content id is preferred for
        // spec matching, and cached network info is not used.
        this.mShouldDisableWhisperCacheDuringPreinit = newBooleanConfigValue("shouldDisableWhisperCacheDuringPreinit", false);
        this.mPreferContentIdForVideoSpecMatch = newBooleanConfigValue("preferContentIdForVideoSpecMatch", true);
        this.mShouldUseCachedNetworkInfo = newBooleanConfigValue("presentationCache_shouldUseCachedNetworkInfo", false);
        // Defaults to two seconds, is handled in milliseconds, and is a server-side setting.
        this.mSpecStartTimeMatchThreshold = newTimeConfigurationValue("playback_specStartTimeMatchThresholdMillis", TimeSpan.fromSeconds(2.0d), TimeUnit.MILLISECONDS, ConfigType.SERVER);
    }

    public static final class SingletonHolder {
        public static final PresentationCacheConfig INSTANCE = new PresentationCacheConfig();

        private SingletonHolder() {
        }
    }
}
