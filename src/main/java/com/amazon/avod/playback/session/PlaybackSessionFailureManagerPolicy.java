/*
 * Holds the settings and shared state for a playback session failure manager. A private config
 * singleton supplies an on/off flag, a set of error names treated as unrecoverable, and the window
 * length and threshold. Through the SlidingWindowConfig interface those two values drive a
 * SlidingWindowEventTracker. SingletonHolder builds the single policy from that config; the policy
 * owns the tracker, a lock object for it, and a handle to the global PlaybackConfig.
 */
package com.amazon.avod.playback.session;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.playback.util.SlidingWindowConfig;
import com.amazon.avod.media.playback.util.SlidingWindowEventTracker;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playbackclient.config.PlaybackConfig;
import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Holds the configuration and the sliding window tracking used by a {@link PlaybackSessionFailureManager}.
 */
public class PlaybackSessionFailureManagerPolicy
{
    /**
     * Implements SlidingWindowConfig so the event tracker gets its window length and event
     * threshold from the two overrides below, which read this class's configuration values.
     */
    public static class PlaybackSessionFailureManagerConfig extends MediaConfigBase implements SlidingWindowConfig
    {
        /**
         * Built eagerly when this nested class loads; because the constructor is private, this is
         * the only instance and the one SingletonHolder hands to the policy.
         */
        public static final PlaybackSessionFailureManagerConfig INSTANCE = new PlaybackSessionFailureManagerConfig();

        public final ConfigurationValue<Boolean> mPlaybackSessionFailureManagerEnabled;
        /**
         * Holds error names as strings, so it matches enum constant names, not error codes or
         * messages.
         */
        public final ConfigurationValue<Set<String>> mHandledUnrecoverableErrorSet;
        public final TimeConfigurationValue mPlaybackSessionFailureManagerWindowLength;
        public final ConfigurationValue<Integer> mPlaybackSessionFailureManagerThreshold;

        private PlaybackSessionFailureManagerConfig()
        {
           	// Defaults come from enum name() strings: eight playback errors and three license
           	// errors, eleven names in all.
           	String[] unrecoverableErrors = new String[]{
                PlaybackException.PlaybackError.RENDERER_DECRYPTION_FAILURE.name(),
                PlaybackException.PlaybackError.RENDERER_DECRYPTION_FAILURE_MISSING_KEY.name(),
                PlaybackException.PlaybackError.RENDERER_DECRYPTION_FAILURE_INSUFFICIENT_OUTPUT_PROTECTION.name(),
                PlaybackException.PlaybackError.RENDERER_DECRYPTION_FAILURE_UNSUPPORTED_OPERATION.name(),
                PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED_CODEC_CONFIG.name(),
                PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED.name(),
                PlaybackException.PlaybackError.INTERNAL_FATAL_ERROR.name(),
                PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE.name(),
                LicenseError.GENERATE_CHALLENGE_FAILURE.name(),
                LicenseError.PROCESS_RESPONSE_FAILURE.name(),
                LicenseError.AIV_LICENSE_SERVICE_CALL_FAILURE.name()
            };
            // Enabled unless configuration turns it off.
            this.mPlaybackSessionFailureManagerEnabled = newBooleanConfigValue("playbackSessionFailureManagerEnabled", true);
            
            // The array is only the default; a configured value for this key, parsed as a
            // semicolon-delimited list, replaces the whole set rather than adding to it.
            this.mHandledUnrecoverableErrorSet =
                newSemicolonDelimitedStringSetConfigurationValue("handledUnrecoverableErrorSet",
                    unrecoverableErrors);

            //defines the duration of time from any given start time, to count unrecoverable errors
            this.mPlaybackSessionFailureManagerWindowLength = newTimeConfigurationValue("playbackSessionFailureManagerWindowLength",
                TimeSpan.fromMinutes(15L), TimeUnit.MINUTES);

            //defines the number of times an error must occur in a window before we count it as a failure
            this.mPlaybackSessionFailureManagerThreshold = newIntConfigValue("playbackSessionFailureManagerThreshold", 3);
        }

        /**
         * Reads the configuration value on every call instead of caching it in a field.
         */
        @Override
        public TimeSpan getSlidingWindowLength()
        {
            // The 15-minute default is declared with minute units, so the window spans 15 minutes
            // unless configured otherwise.
            return mPlaybackSessionFailureManagerWindowLength.getValue();
        }

        @Override
        public int getSlidingWindowThreshold()
        {
            // Defaults to 3.
            return mPlaybackSessionFailureManagerThreshold.getValue();
        }
    }

    /**
     * Lazy singleton holder.
     */
    public static class SingletonHolder
    {
        /**
         * Holder idiom: the policy is created only when SingletonHolder is first touched, and JVM
         * class initialization runs this once.
         */
        public static final PlaybackSessionFailureManagerPolicy INSTANCE =
                new PlaybackSessionFailureManagerPolicy(PlaybackSessionFailureManagerConfig.INSTANCE);

        private SingletonHolder() {
        }
    }

    /**
     * Public lock object that nothing in this class synchronizes on; code sharing
     * mExceptionTracker across threads must agree to lock on it.
     */
    public final Object mExceptionWindowMutex = new Object();

    public final PlaybackSessionFailureManagerConfig mConfig;
    public final SlidingWindowEventTracker mExceptionTracker;
    public final PlaybackConfig mPlaybackConfig;

    /**
     * Private, so SingletonHolder.INSTANCE is the only policy and all callers share one tracker.
     */
    private PlaybackSessionFailureManagerPolicy(final PlaybackSessionFailureManagerConfig config)
    {
        // The tracker receives the config as its SlidingWindowConfig, so length and threshold come
        // from the overrides above.
        SlidingWindowEventTracker exceptionTracker = new SlidingWindowEventTracker(config);
        // Taken from its global singleton rather than passed in, so it cannot be swapped out
        // through this constructor.
        PlaybackConfig playbackConfig = PlaybackConfig.SingletonHolder.INSTANCE;
        // checkNotNull returns its argument, which lets each check and assignment share one line.
        this.mConfig = Preconditions.checkNotNull(config, "playbackSessionFailureManagerConfig");
        this.mExceptionTracker = Preconditions.checkNotNull(exceptionTracker, "slidingWindowEventTracker");
        this.mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
    }

}
