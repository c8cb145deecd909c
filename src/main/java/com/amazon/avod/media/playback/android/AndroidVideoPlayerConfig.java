/*
 * Exposes one server-configurable boolean, default true; INSTANCE is declared first, so it already
 * exists when that value is created from it.
 */
package com.amazon.avod.media.playback.android;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

public final class AndroidVideoPlayerConfig extends ServerConfigBase {
    public static final AndroidVideoPlayerConfig INSTANCE = new AndroidVideoPlayerConfig();
    public static final ConfigurationValue<Boolean> mPreventBufferTransitionBeforePrepare = INSTANCE.newBooleanConfigValue("androidVideoPlayer_preventBufferBeforePrepare", true);

    private AndroidVideoPlayerConfig() {
    }
}
