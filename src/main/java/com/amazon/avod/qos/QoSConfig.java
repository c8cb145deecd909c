/*
 * Holds the QoS settings in one eagerly built singleton. Its private constructor registers each
 * value with the base class under a string key and a default, so all reporting code reads the same
 * objects through INSTANCE. Time settings pair a TimeSpan default with a TimeUnit, and the event
 * lists are string sets read from semicolon-delimited values. Callers read a setting by calling
 * getValue on the public field, or through the three getters, which unwrap the value on each call.
 */
package com.amazon.avod.qos;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.qos.metadata.QOSEventName;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Config for the QoS project.
 */
public class QoSConfig extends MediaConfigBase {

    public final ConfigurationValue<Integer> mBatchUploadProbability;

    public final ConfigurationValue<Integer> mFragmentBatchSize;

    public final TimeConfigurationValue mFragmentDownloadTimeReportingThreshold;

    public final TimeConfigurationValue mIntervalBetweenPlaybackSessionUploads;

    public final ConfigurationValue<String> mReportingConfigVersion;

    public final ConfigurationValue<Boolean> mReportPerFragmentMetricsOnDownload;

    public final ConfigurationValue<Set<String>> mImmediateEvents;

    public final ConfigurationValue<Set<String>> mBlacklistedGenericEvents;

    public final ConfigurationValue<Boolean> mMultiSessionReportingEnabled;

    public final ConfigurationValue<Boolean> mShouldReportMetricsForCaching;

    public final ConfigurationValue<Boolean> mShouldThrottlePerformanceEvents;

    public final ConfigurationValue<Boolean> mShouldDropQoSEventsForSdkPlayer;

    public final ConfigurationValue<Boolean> mShouldDropLegacyEventsOnInsufficientDiskSpace;
    /**
     * The interval to measure the stable bitrate in a video playback session.
     */
    public final TimeConfigurationValue mIntervalToEnsureStableBitrateInSeconds;

    /**
     * Kill switch for Legacy OR reporting.
     */
    public final ConfigurationValue<Boolean> mStopLOREReporting;

    /**
     * Legacy event types of which every instance is logged.
     */
    public final ConfigurationValue<Set<String>> mShouldLogLegacyEventTypeList;

    /**
     * Legacy event subtypes of which every instance is logged.
     */
    public final ConfigurationValue<Set<String>> mShouldLogLegacyEventSubtypeList;

    /**
     * Built when the class is first loaded; with the constructor private, this is the one
     * instance, so each setting is registered once.
     */
    public static final QoSConfig INSTANCE = new QoSConfig();

    private QoSConfig() {
        mBatchUploadProbability = newIntConfigValue("qos_fragmentBatchUploadProbability", 100);
        mFragmentBatchSize = newIntConfigValue("qos_fragmentBatchSize", 50);
        // The default is 100000 ms, which is 100 seconds, paired with TimeUnit.MILLISECONDS.
        mFragmentDownloadTimeReportingThreshold =
                newTimeConfigurationValue("qos_FragmentDownloadTimeThreshold", TimeSpan.fromMilliseconds(100000L), TimeUnit.MILLISECONDS);
        // The default is 20 minutes, paired with TimeUnit.MINUTES, which matches the Minutes
        // suffix on the key.
        mIntervalBetweenPlaybackSessionUploads =
                newTimeConfigurationValue("qos_intervalBetweenPlaybackSessionUploadsMinutes", TimeSpan.fromMinutes(20L), TimeUnit.MINUTES);
        mReportingConfigVersion = newStringConfigValue("qos_ReportingConfigVersion", "(default)");
        mReportPerFragmentMetricsOnDownload = newBooleanConfigValue("qos_ReportPerFragmentMetricsOnDownload", false);
        // The default set holds the enum names of StartPlayback and PlaybackSession, so renaming
        // those constants changes the default contents.
        mImmediateEvents = newSemicolonDelimitedStringSetConfigurationValue("qos_immediateUploadEvents",
                new String[]{QOSEventName.StartPlayback.name(),
                QOSEventName.PlaybackSession.name()});
        // The empty array default gives an empty set until a value is configured.
        mBlacklistedGenericEvents = newSemicolonDelimitedStringSetConfigurationValue("qos_BlacklistedGenericEvents", new String[0]);
        mMultiSessionReportingEnabled = newBooleanConfigValue("qos_enableMultiSessionReporting", false);
        mShouldReportMetricsForCaching = newBooleanConfigValue("qos_shouldReportMetricsForCaching", true);
        mShouldThrottlePerformanceEvents = newBooleanConfigValue("qos_shouldThrottlePerformanceEvents", true);
        mShouldDropQoSEventsForSdkPlayer = newBooleanConfigValue("qos_shouldDropQoSEventsForSdkPlayer", true);
        // This setting and mStopLOREReporting are the only two registered with ConfigType.SERVER;
        // the others use the overloads without a config type.
        mShouldDropLegacyEventsOnInsufficientDiskSpace =
                newBooleanConfigValue("qos_shouldDropLegacyEventsOnInsufficientDiskSpace", true, ConfigType.SERVER);
        // ResolutionRampUpTimeReporter reads this in milliseconds, so the 30-second default
        // becomes 30000.
        mIntervalToEnsureStableBitrateInSeconds =
                newTimeConfigurationValue("qos_IntervalToEnsureStableBitrateInSecond", TimeSpan.fromSeconds(30.0), TimeUnit.SECONDS);
        mStopLOREReporting = newBooleanConfigValue("qos_stopLOREReporting", true, ConfigType.SERVER);
        // The default holds thirteen type names, with the HttpError and HTTPError spellings kept
        // as separate entries.
        mShouldLogLegacyEventTypeList = newSemicolonDelimitedStringSetConfigurationValue(
                "qos_ShouldLogLegacyEventTypeList",
                new String[]{"Error",
                "HttpError",
                "HTTPError",
                "Warning",
                "AppLoad",
                "DownloadEvent",
                "AdEvent",
                "DRMLicense",
                "StartPlayback",
                "StopPlayback",
                "CDNSwitch",
                "ReadyToWatch",
                "WhisperCache"});
        mShouldLogLegacyEventSubtypeList = newSemicolonDelimitedStringSetConfigurationValue(
                "qos_ShouldLogLegacyEventSubtypeList", new String[0]);
    }

    /**
     * Get the number of fragments to batch upload.
     *
     * @return Number of fragments to batch upload.
     */
    public int getFragmentBatchSize() {
        // Unboxes the Integer held by the config value; the default is 50.
        return mFragmentBatchSize.getValue();
    }

    /**
     * Get the probability of uploading fragments in batches.
     *
     * @return This methods returns the probability value.
     */
    public int getFragmentBatchUploadProbability() {
        // Returns the raw integer, 100 by default, with no range check here.
        return mBatchUploadProbability.getValue();
    }


    /**
     * @return current reporting config version in use.
     */
    public String getReportingConfigVersion() {
        // Returns the literal "(default)" unless the key has been configured.
        return mReportingConfigVersion.getValue();
    }

}
