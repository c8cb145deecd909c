package com.amazon.avod.playback.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;

import java.util.concurrent.TimeUnit;

/**
 * Configuration for the player lifecycle.
 */
public class PlayerLifecycleConfig extends MediaConfigBase {

    /**
     * Boolean value which determines if DependencyGraphBasedMediaPlayerLifecycle is enabled or not.
     */
    public final ConfigurationValue<Boolean> mIsDAGBasedPlaybackEnabled =
            newBooleanConfigValue("playback_isDependencyGraphLifecycleEnabled_2", true);

    /**
     * Hardoff variant of {@link #mIsDAGBasedPlaybackEnabled}.
     */
    public final ConfigurationValue<Boolean> mIsDAGBasedPlaybackEnabledHardOff =
            newBooleanConfigValue("playback_isDependencyGraphLifecycleEnabled_hardoff_2", false);

    /**
     * Integer value which determines the maximum number of concurrently running tasks within the DependencyGraphBasedMediaPlayerLifecycle.
     */
    public final ConfigurationValue<Integer> mDAGMaximumConcurrentTasks =
            newIntConfigValue("playback_DAGMaximumConcurrentTasks", 10);

    /**
     * Boolean value which determines if DependencyGraphBasedMediaPlayerLifecycle is enabled or not for Live.
     */
    public final ConfigurationValue<Boolean> mIsDAGBasedPlaybackEnabledForLive =
            newBooleanConfigValue("playback_isDependencyGraphLifecycleEnabledForLive", false);

    /**
     * Time value which determines how long DependencyGraphBasedMediaPlayerLifecycle.terminate() will wait before setting the STOP result
     */
    public final TimeConfigurationValue mDAGTerminationTimeout = newTimeConfigurationValue("playback_DAGTerminationTimeoutMillis", TimeSpan.fromMilliseconds(20000L), TimeUnit.MILLISECONDS);

    /**
     * Boolean value which determines if reset() in DependencyGraphBasedMediaPlayer should enforce that terminate() has been called first
     */
    public final ConfigurationValue<Boolean> mEnforceWaitUntilDAGTermination =
            newBooleanConfigValue("playback_enforceWaitUntilDAGTermination", true);

    /**
     * Gets the maximum number of concurrently running tasks within the DependencyGraphBasedMediaPlayerLifecycle.
     */
    public int getDAGMaximumConcurrentTasks() {
        // Unboxes the config value; the default is 10 concurrent tasks.
        return mDAGMaximumConcurrentTasks.getValue();
    }

    private PlayerLifecycleConfig() {
    }

    /**
     * Provides singleton access to {@link PlayerLifecycleConfig}.
     */
    public static final class SingletonHolder {
        /**
         * Defaults: the DAG lifecycle is on (key "_2") with hard-off false, off for Live,
         * termination wait 20000 ms (20 seconds), and reset enforcement on. Nothing in this class
         * combines the enabled flag with its hard-off variant.
         */
        public static final PlayerLifecycleConfig INSTANCE = new PlayerLifecycleConfig();

        private SingletonHolder() {
        }
    }
}
