/*
 * Exposes one server-tunable boolean, read through the single shared instance.
 */
package com.amazon.avod.playback;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * Server tunables of playback profiling: whether lifecycle micro traces are recorded (off unless
 * the server turns them on).
 */
public final class ProfilingConfig extends MediaConfigBase {
    /**
     * The only instance, since the constructor is private.
     */
    public static final ProfilingConfig SINGLETON_HOLDER = new ProfilingConfig();

    public final ConfigurationValue<Boolean> mAreMicroTracesEnabled;

    private ProfilingConfig() {
        // Read from the config key playback_areMicroTracesEnabled, with default false.
        this.mAreMicroTracesEnabled = newBooleanConfigValue("playback_areMicroTracesEnabled", false);
    }
}
