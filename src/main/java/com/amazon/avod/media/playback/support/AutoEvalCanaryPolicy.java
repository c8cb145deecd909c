package com.amazon.avod.media.playback.support;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.util.SlidingWindowConfig;
import com.amazon.avod.media.playback.util.SlidingWindowEventTracker;
import com.amazon.avod.playbackclient.config.PlaybackConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Encapsulation of all the policies related to the AutoEvalCanary.
 */
public class AutoEvalCanaryPolicy {
    
    /*
     * Locking in common for the success and special handling event listeners is necessary because
     * too much fine grained locking would lead to a potential inaccuracy in the counting of events
     * in the sliding window.
     */
    private final Object mWindowMutex = new Object();
    
    private final AutoEvalCanaryConfig mConfig;
    
    private final SlidingWindowEventTracker mSuccessTracker;
    private final SlidingWindowEventTracker mExceptionTracker;
    private final PlaybackConfig mPlaybackConfig;
    
    private final boolean mIsAutoEvalCanaryEnabled;
    private final boolean mIsAmazonDevice;
    private final boolean mIsAutoEvalCanaryErrorWildcardEnabled;
    private final TimeSpan mSlidingWindowLength;
    private final int mSlidingWindowThreshold;
    private final Set<String> mHandledErrorSet;
    
    /**
     * Utilize the Initialization-on-demand holder idiom to create a lazy singleton. This takes advantage of the
     * guarantees that nested classes provide to remove the need for explicit synchronization while still maintaining
     * lazy instantiation and thread-safety.
     */
    public static AutoEvalCanaryPolicy getInstance() {
        // The instance is built on first call, with config read at that point.
        return SingletonHolder.INSTANCE;
    }
    
    /**
     * Returns a user-friendly string explaining the current policy in place.
     */
    public String getPolicyNote() {
        return String.format(Locale.US,
                             "windowLength: %s windowThreshold: %s errorSet: %s errorWildCardEnabled: %s",
                             mSlidingWindowLength,
                             mSlidingWindowThreshold,
                             mHandledErrorSet,
                             mIsAutoEvalCanaryErrorWildcardEnabled);
    }
    
    /**
     * Records an event either as an Exception or Success depending on whether the exception parameter is
     * null or not.
     *
     * @param exception the exception to record, or null if recording a success
     */
    public void recordEvent(final MediaException exception) {
        synchronized (mWindowMutex) {
            // A null exception means a success event.
            final boolean isSuccessEvent = (exception == null);
            final SlidingWindowEventTracker eventTracker = (isSuccessEvent) ? mSuccessTracker : mExceptionTracker;
            
            // The timestamp is taken inside the lock, so events reach the trackers in call order.
            final TimeSpan eventTimestamp = TimeSpan.now();
            eventTracker.recordEvent(eventTimestamp);
            
            // Logs the exception tracker's count even when a success was recorded.
            DLog.warnf("AutoEvalCanaryPolicy recorded %s eventeventTimestamp: %s currentExceptionCount: %s"
                       + " exceptionWindowLength: %s exceptionWindowThreshold: %s",
                       (isSuccessEvent) ? "SUCCESS" : "FAILURE",
                       eventTimestamp, mExceptionTracker.getEventCount(), mSlidingWindowLength, mSlidingWindowThreshold);
        }
    }
    
    /**
     * Whether to execute the action related to MediaException.
     *
     * @param mediaException the media exception whose tracker is examined; if this is null,
     * the success tracker is examined instead.
     * @return true if the event count of the examined tracker has reached its threshold
     */
    public boolean shouldExecuteAction(final MediaException mediaException) {
        synchronized (mWindowMutex) {
            final SlidingWindowEventTracker eventTracker = (mediaException == null) ? mSuccessTracker : mExceptionTracker;
            // True once the chosen tracker holds at least the threshold count in its window. With
            // the default threshold of 1, a single event is enough.
            return eventTracker.isEventCountGreaterThanOrEqualToThreshold();
        }
    }
    
    /**
     * @return true if the application should generate canary auto-evaluation exceptions.
     */
    public boolean shouldHandle(final MediaException exception) {
        final boolean shouldHandle;
        
        // Disabled, or on an Amazon device, nothing is handled, whatever the exception.
        if (!mIsAutoEvalCanaryEnabled || mIsAmazonDevice) {
            // Short-circuit if disabled or handling amazon device, since AutoEvalCanary is not applicable
            shouldHandle = false;
        } else if (exception == null) {
            // When enabled, a null exception (a success) is always handled.
            shouldHandle = true;
        } else if (mIsAutoEvalCanaryErrorWildcardEnabled) {
            shouldHandle = true;
        } else {
            // The error code must be an enum, or this cast throws ClassCastException. Its constant
            // name is looked up in the configured set, which is empty by default.
            final String exceptionErrorTag = ((Enum<?>) exception.getErrorCode()).name();
            shouldHandle = this.mHandledErrorSet.contains(exceptionErrorTag);
        }
        
        return shouldHandle;
    }
    
    private AutoEvalCanaryPolicy(final AutoEvalCanaryConfig autoEvalCanaryConfig)
    {
        // Both trackers use this same config, so they share the window length and threshold.
        this(autoEvalCanaryConfig,
             new SlidingWindowEventTracker(autoEvalCanaryConfig),
             new SlidingWindowEventTracker(autoEvalCanaryConfig),
             PlaybackConfig.SingletonHolder.INSTANCE);
    }
    
    /**
     * Exception tracker comes before success tracker; swapping the arguments would swap which
     * events count toward which decision.
     */
    public AutoEvalCanaryPolicy(final AutoEvalCanaryConfig autoEvalCanaryConfig,
                                final SlidingWindowEventTracker exceptionTracker,
                                final SlidingWindowEventTracker successTracker,
                                final PlaybackConfig playbackConfig) {
        this.mConfig = Preconditions.checkNotNull(autoEvalCanaryConfig, "autoEvalCanaryConfig");
        this.mSuccessTracker = Preconditions.checkNotNull(successTracker, "successTracker");
        this.mExceptionTracker = Preconditions.checkNotNull(exceptionTracker, "exceptionTracker");
        this.mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        
        // Config values are read once here and kept for the lifetime of this policy.
        mIsAutoEvalCanaryEnabled = mConfig.isAutoEvalCanaryEnabled();
        mIsAmazonDevice = mPlaybackConfig.isAmazonDevice();
        mIsAutoEvalCanaryErrorWildcardEnabled = mConfig.isAutoEvalCanaryErrorWildcardEnabled();
        
        // These copies are used only for logging and the policy note; the trackers get their
        // values from the config passed to them.
        mSlidingWindowLength = mConfig.getSlidingWindowLength();
        mSlidingWindowThreshold = mConfig.getSlidingWindowThreshold();
        mHandledErrorSet = mConfig.getAutoEvalCanaryHandledErrorSet();
    }
    
    public static class AutoEvalCanaryConfig extends MediaConfigBase implements SlidingWindowConfig {
        /**
         * Created eagerly when the class loads.
         */
        private static final AutoEvalCanaryConfig INSTANCE = new AutoEvalCanaryConfig();
        
        private final ConfigurationValue<Boolean> mAutoEvalCanaryEnabled =
                newBooleanConfigValue("playback_autoEvalCanaryEnabled", true);
        private final ConfigurationValue<Boolean> mAutoEvalCanaryErrorWildcardEnabled =
                newBooleanConfigValue("playback_autoEvalCanaryErrorWildcardEnabled", true);
        /**
         * Semicolon-delimited error names, empty by default. This matters only when the wildcard
         * is off.
         */
        private final ConfigurationValue<Set<String>> mAutoEvalCanaryHandledErrorSet =
                newSemicolonDelimitedStringSetConfigurationValue("playback_autoEvalCanaryHandledErrorSet", new String[0]);
        /**
         * Defaults to a 60-minute window.
         */
        private final TimeConfigurationValue mAutoEvalCanaryWindowLength =
                newTimeConfigurationValue("playback_autoEvalCanaryWindowLength", TimeSpan.fromMinutes(60), TimeUnit.MINUTES);
        /**
         * Defaults to 1, so one event in the window meets the threshold.
         */
        private final ConfigurationValue<Integer> mAutoEvalCanaryThreshold =
                newIntConfigValue("playback_autoEvalCanaryThreshold", 1);
        
        private AutoEvalCanaryConfig() { }
        
        public static AutoEvalCanaryConfig getInstance() {
            return INSTANCE;
        }
        
        public boolean isAutoEvalCanaryEnabled() {
            return mAutoEvalCanaryEnabled.getValue();
        }
        
        public boolean isAutoEvalCanaryErrorWildcardEnabled() {
            return mAutoEvalCanaryErrorWildcardEnabled.getValue();
        }
        
        public Set<String> getAutoEvalCanaryHandledErrorSet() {
            return mAutoEvalCanaryHandledErrorSet.getValue();
        }
        
        @Override
        public TimeSpan getSlidingWindowLength() {
            return mAutoEvalCanaryWindowLength.getValue();
        }
        
        @Override
        public int getSlidingWindowThreshold() {
            return mAutoEvalCanaryThreshold.getValue();
        }
    }
    
    /**
     * Contains the single instance of our class, {@link SingletonHolder#INSTANCE}.
     */
    public static class SingletonHolder {
        // @formatter:off
        private static final AutoEvalCanaryPolicy INSTANCE =
                new AutoEvalCanaryPolicy(AutoEvalCanaryConfig.getInstance());
        // @formatter:on
        
        /**
         * Private constructor that is not meant to ever be called.
         */
        private SingletonHolder() { }
    }
}
