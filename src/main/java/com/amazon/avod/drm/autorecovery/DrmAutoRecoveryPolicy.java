/*
 * Bundles the auto-reset configuration with one exception tracker and the mutex that
 * DrmAutoRecoveryManager takes around it. AutoResetConfig declares the tracked error-code set, the
 * enable flag, the maximum number of resets per expiry window, and the sliding-window length and
 * threshold. It also holds two internal values, the reset count and the last reset time, which
 * executeAutoReset writes and getAutoResetCount clears once the window expires. The same config
 * object serves as the SlidingWindowConfig of the tracker.
 */
package com.amazon.avod.drm.autorecovery;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.media.playback.util.SlidingWindowConfig;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Holds the configuration and the exception tracker used to decide on a DRM auto reset.
 */
public class DrmAutoRecoveryPolicy {
    public final AutoResetConfig mAutoResetConfig;
    public final DrmAutoRecoveryExceptionTracker mExceptionTracker;
    public final Object mExceptionTrackerMutex = new Object();

    public static class SingletonHolder {
        public static final DrmAutoRecoveryPolicy INSTANCE = new DrmAutoRecoveryPolicy(AutoResetConfig.INSTANCE);

        private SingletonHolder() {
        }
    }

    public DrmAutoRecoveryPolicy(final AutoResetConfig autoResetConfig) {
        // The tracker reads AutoResetConfig.INSTANCE on its own rather than using the
        // autoResetConfig argument.
        final DrmAutoRecoveryExceptionTracker exceptionTracker = new DrmAutoRecoveryExceptionTracker();
        this.mAutoResetConfig = autoResetConfig;
        this.mExceptionTracker = exceptionTracker;
    }

    /**
     * Component Config class to handle the sliding window specific getters.
     */
    public static class AutoResetConfig extends MediaConfigBase implements SlidingWindowConfig {
        public static final AutoResetConfig INSTANCE = new AutoResetConfig();

        public final ConfigurationValue<Integer> mDrmAutoRecoveryResetThreshold;
        public final ConfigurationValue<Integer> mDrmAutoRecoveryMaxResets;
        public final TimeConfigurationValue mDrmAutoRecoveryWindowLength;
        public final ConfigurationValue<Set<String>> mDrmAutoRecoveryErrorSet;
        public final ConfigurationValue<Boolean> mDrmAutoRecoveryEnabled;
        public final TimeConfigurationValue mDrmAutoRecoveryMaxResetWindowLength;
        public ConfigurationValue<Integer> mAutoResetCount;
        public TimeConfigurationValue mAutoResetLastTimestamp;

        private AutoResetConfig() {
            // The empty default means no error code is tracked, so isTracked returns false until
            // codes are configured.
            mDrmAutoRecoveryErrorSet = newSemicolonDelimitedStringSetConfigurationValue("drm_autoRecoveryErrorSet", new String[0]);
            mAutoResetCount = newIntConfigValue("drm_autoRecoveryResetCount", 0, ConfigType.INTERNAL);
            // Written by executeAutoReset on every reset and set back to TimeSpan.ZERO when the
            // count expires.
            mAutoResetLastTimestamp = newTimeConfigurationValue("drm_autoRecoveryResetLastTimestamp", TimeSpan.ZERO, TimeUnit.HOURS, ConfigType.INTERNAL);

            mDrmAutoRecoveryWindowLength = newTimeConfigurationValue("drm_autoRecoveryWindowLengthMinutes", TimeSpan.fromMinutes(5), TimeUnit.MINUTES);
            final int defaultDrmAutoRecoveryMaxResets = 3;
            mDrmAutoRecoveryMaxResets = newIntConfigValue("drm_autoRecoveryMaxResets", defaultDrmAutoRecoveryMaxResets);
            mDrmAutoRecoveryMaxResetWindowLength = newTimeConfigurationValue("drm_autoRecoveryMaxResetWindowLengthHours", TimeSpan.fromHours(24), TimeUnit.HOURS);
            // The default threshold is 1, passed to the sliding window through
            // getSlidingWindowThreshold.
            mDrmAutoRecoveryResetThreshold = newIntConfigValue("drm_autoRecoveryResetThreshold", 1);
            // Off by default, so handleMediaException returns every exception unchanged until this
            // is enabled.
            mDrmAutoRecoveryEnabled = newBooleanConfigValue("drm_autoRecoveryEnabled", false);
        }

        public int getDrmAutoRecoveryMaxResets() {
            return mDrmAutoRecoveryMaxResets.getValue();
        }

        /**
         * Returns the stored reset count, clearing it once the max reset window has passed since the last reset.
         */
        public int getAutoResetCount() {
            final int resetCount;
            // With the default 24-hour window, a last reset 25 hours ago clears both stored values
            // and returns 0, while one 2 hours ago returns the stored count; an elapsed time
            // exactly equal to the window keeps the count, because the comparison is strict. This
            // getter therefore writes config as a side effect.
            final TimeSpan timeDiff = TimeSpan.difference(TimeSpan.now(), mAutoResetLastTimestamp.getValue());
            if (timeDiff.greaterThan(mDrmAutoRecoveryMaxResetWindowLength.getValue())) {
                mAutoResetCount.updateValue(0);
                mAutoResetLastTimestamp.updateValue(TimeSpan.ZERO);
                resetCount = 0;
            } else {
                resetCount = mAutoResetCount.getValue();
            }
            return resetCount;
        }

        @Override
        public TimeSpan getSlidingWindowLength() {
            // Used by the exception tracker as the span within which recorded errors count toward
            // the threshold, 5 minutes by default.
            return mDrmAutoRecoveryWindowLength.getValue();
        }

        @Override
        public int getSlidingWindowThreshold() {
            return mDrmAutoRecoveryResetThreshold.getValue();
        }
    }

}
