package com.amazon.avod.media.events;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Configurations for setting the Aloysius service.
 */
public class AloysiusConfig extends MediaConfigBase {
    /**
     * Whether Aloysius service is enabled.
     */
    public final ConfigurationValue<Boolean> mAloysiusEnabled = newBooleanConfigValue("isAloysiusEnabled", true);

    /**
     * whether to only collect events and REX signals for Live content or all content.
     */
    public final ConfigurationValue<Boolean> mLiveContentOnly =
            newBooleanConfigValue("playback.aloysius.live-content-only", true);

    /**
     * When set to true, the old network media event serialization will be used.
     */
    public final ConfigurationValue<Boolean> mOldNetworkMediaEventSerialization =
            newBooleanConfigValue("playback.aloysius.old-network-media-event-serialization", false);

    /**
     * The max number of records to send per dispatch event.
     */
    public final ConfigurationValue<Integer> mMaxRecordsToSendPerDispatch =
            newIntConfigValue("playback.aloysius.max-records-to-send-per-dispatch", 3);

    /**
     * The max number of events to serialize at once.
     */
    public final ConfigurationValue<Integer> mMaxEventsToSerializePerCall =
            newIntConfigValue("playback.aloysius.max-events-to-serialize-per-call", 200);

    /**
     * The max size of the stored events to load in-memory at boot-strap
     */
    public final ConfigurationValue<Integer> mMaxEventsToLoadAtBootstrap =
            newIntConfigValue("playback.aloysius.max-events-to-load-at-bootstrap", 400);

    /**
     * When set to true, the event DB will be deleted if it exceeds a max size
     */
    public final ConfigurationValue<Boolean> mDeleteOversizeEventDB =
            newBooleanConfigValue("playback.aloysius.delete-oversized-event-db2", true);

    /**
     * Upper bound on the number of event records, default 100. Read through
     * getMaxRecordsAllowedInDB().
     */
    @SuppressWarnings("GoodTime")
    public final ConfigurationValue<Integer> mMaxRecordsAllowedInDB =
            newIntConfigValue("playback.aloysius.max-records-allowed-in-db", 100);

    /**
     * Default 10000 rows, 25 times the 400 events that mMaxEventsToLoadAtBootstrap allows into
     * memory. Read through getMaxDBSearchSizeAtBootstrap().
     */
    @SuppressWarnings("GoodTime")
    public final ConfigurationValue<Integer> mMaxDBSearchSizeAtBootstrap =
            newIntConfigValue("playback.aloysius.max-db-search-size-at-bootstrap", 10000);

    /**
     * User can configure types of events that need to be suppressed from reaching Aloysius.
     * The type names are delimited by semi-colon.
     */
    public final ConfigurationValue<Set<String>> mMediaEventTypeBlocklist =
            newSemicolonDelimitedStringSetConfigurationValue("playback.aloysius.media-event-type-blacklist");

    /**
     * Whether Aloysius should only report a weblab event once per session.
     */
    public final ConfigurationValue<Boolean> mSendWeblabEventOncePerSession =
            newBooleanConfigValue("playback.aloysius.sendWeblabEventOncePerSession", Boolean.TRUE);

    /**
     * Whether Aloysius should drop the database if event insertion fails due to a large event that is not able
     * to be inserted into the database.
     */
    public final ConfigurationValue<Boolean> mShouldDropDatabaseOnGiantRow =
            newBooleanConfigValue("playback.aloysius.shouldDropDatabaseOnGiantRow", Boolean.TRUE);

    /**
     * Whether to drop large rows inside of AloysiusEventRecord and SQLiteMediaEventDAO.
     */
    public final ConfigurationValue<Boolean> mShouldDropGiantRowsInsteadOfInserting =
            newBooleanConfigValue("playback.aloysius.shouldDropGiantRowsInsteadOfInserting", Boolean.TRUE);

    /**
     * Whether Aloysius should use the refactored interaction state logic.
     */
    public final ConfigurationValue<Boolean> mShouldUseInteractionStateLogic =
            newBooleanConfigValue("playback.aloysius.shouldUseInteractionStateLogic", Boolean.TRUE);

    /**
     * The maximum number of variables that may be specified by SQL statements executed by the MediaEventDAO.
     */
    public final ConfigurationValue<Integer> mSQLiteMaxVariableCount =
            newIntConfigValue("playback.aloysius.mSQLiteMaxVariableCount", 900);

    /**
     * Whether or not to add fragment information to the acquisition event
     */
    public final ConfigurationValue<Boolean> mShouldReportFragmentInformation =
            newBooleanConfigValue("playback.aloysius.add-fragment-information-to-acquisition-event", Boolean.TRUE);

    /**
     * Whether or not to clear existing Aloysius events from the legacy Aloysius database.
     */
    public final ConfigurationValue<Boolean> mShouldClearLegacyMediaEventsDatabase =
            newBooleanConfigValue("playback.aloysius.shouldClearLegacyMediaEventsDatabase",
                    true, ConfigType.SERVER);

    /**
     * Whether the legacy Aloysius database has been cleared.
     */
    public final ConfigurationValue<Boolean> mIsLegacyMediaEventsDatabaseCleared =
            newBooleanConfigValue("playback.aloysius.isLegacyMediaEventsLegacyDatabaseCleared",
                    false, ConfigType.INTERNAL);

    /**
     * Whether or not to suppress SQLiteExceptions that are thrown in SQLiteMediaEventDAO or not.
     */
    public final ConfigurationValue<Boolean> mSuppressSQLiteExceptionsInMediaDAO =
            newBooleanConfigValue("playback.aloysius.suppressSQLiteExceptionsInMediaDAO",
                    true, ConfigType.SERVER);

    /**
     * The minimum amount of disk space in megabytes that must be available on the device before Aloysius is
     * allowed to perform SQLite database operations.
     */
    public final ConfigurationValue<Integer> mMinDiskSpaceMegabytesRequiredForAloysius =
            newIntConfigValue("playback.aloysius.minDiskSpaceMegabytesRequiredForAloysius", 50,
                    ConfigType.SERVER);

    /**
     * Whether or not to drop Aloysius events if the device is below a certain threshold of available disk
     * space.
     */
    public final ConfigurationValue<Boolean> mShouldDropAloysiusEventsOnInsufficientDiskSpace =
            newBooleanConfigValue("playback.aloysius.shouldDropAloysiusEventsOnInsufficientDiskSpace",
                    true, ConfigType.SERVER);

    /**
     * Whether or not to upgrade Aloysius Bootstrap Acquisition Information to a Diagnostic Error (ADE).
     */
    public final ConfigurationValue<Boolean> mReportBootstrapInfoAsErrors =
            newBooleanConfigValue("playback.aloysius.reportBootstrapInfoAsErrors",
                    true, ConfigType.SERVER);

    /**
     * Whether or not to upgrade Aloysius Bootstrap Acquisition Information to a Diagnostic (ADI).
     */
    public final ConfigurationValue<Boolean> mReportBootstrapInfoAsDiagnostics =
            newBooleanConfigValue("playback.aloysius.reportBootstrapInfoAsDiagnostics",
                    true, ConfigType.SERVER);

    /**
     * Whether or not to use the MediaEventQueue singleton and all associated Reporter/Reporters or not.
     */
    public final ConfigurationValue<Boolean> mShouldUnifyMediaEventReporters =
            newBooleanConfigValue("playback.aloysius.shouldUnifyMediaEventReporters",
                    true, ConfigType.SERVER);

    /**
     * Whether or not to report the quality score.
     */
    public final ConfigurationValue<Boolean> mShouldReportQualityScore =
            newBooleanConfigValue("playback.aloysius.shouldReportQualityScore",
                    true, ConfigType.SERVER);

    /**
     * Whether or not to report the retriable manifest errors.
     */
    public final ConfigurationValue<Boolean> mShouldReportRetriableManifestError =
            newBooleanConfigValue("playback.aloysius.shouldReportRetriableManifestError",
                    true, ConfigType.SERVER);

    /**
     * Whether or not to report with the "real" display metrics we should use.
     */
    public final ConfigurationValue<Boolean> mShouldUseRealDisplayMetricsForReporting =
            newBooleanConfigValue("playback.aloysius.shouldUseRealDisplayMetricsForReporting",
                    true, ConfigType.SERVER);

    /**
     * Whether or not to let bootstrap enable / control the events dispatched by Aloysius Event Queue.
     */
    public final ConfigurationValue<Boolean> mShouldEnableAloysiusEventsByBootstrap =
            newBooleanConfigValue("playback.aloysius.shouldEnableAloysiusEventsByBootstrap",
                    true, ConfigType.SERVER);

    /**
     * Whether or not to let bootstrap force-dispatch the Aloysius Event Queue.
     */
    public final ConfigurationValue<Boolean> mShouldForceDispatchAloysiusEventsByBootstrap =
            newBooleanConfigValue("playback.aloysius.shouldForceDispatchAloysiusEventsByBootstrap",
                    true, ConfigType.SERVER);

    /**
     * Whether or not to report capped quality information or not in the Capped Playback Event.
     */
    public final ConfigurationValue<Boolean> mShouldReportQualityCapInfo =
            newBooleanConfigValue("playback.aloysius.shouldReportQualityCapInfo",
                    true, ConfigType.SERVER);

    /**
     * Whether or not to use simplified queries in the {@link com.amazon.avod.media.events.dao.SQLiteMediaEventDAO}.
     */
    public final ConfigurationValue<Boolean> mShouldUseSimplifiedQueriesInSQLLiteDBQueries =
            newBooleanConfigValue("playback.aloysius,shouldUseSimplifiedQueriesInSQLLiteDBQueries",
                    true, ConfigType.SERVER);

    /**
     * If set to true, the {@link com.amazon.avod.media.events.dao.SQLiteMediaEventDAO} should attempt to retry
     * dao operations based on the number of tries specified in the amount of time specified.
     */
    public final ConfigurationValue<Boolean> mShouldRetryOnDBFailures =
            newBooleanConfigValue("playback.aloysius.shouldRetryOnDBFailures", true, ConfigType.SERVER);

    /**
     * The number of tries after which calls to the {@link com.amazon.avod.media.events.dao.SQLiteMediaEventDAO}
     * should attempt a retry before calling it quits and throwing an exception.
     */
    public final ConfigurationValue<Integer> mNumTriesOnDBFailures =
            newIntConfigValue("playback.aloysius.numTriesOnDBFailures", 3, ConfigType.SERVER);

    /**
     * The time of back off required before each retry.
     */
    public final TimeConfigurationValue mBackoffTimeForRetriesOnDBFailures =
            newTimeConfigurationValue("playback.aloysius.backoffTimeForRetriesOnDBFailuresInSeconds",
                    TimeSpan.fromSeconds(1.0), TimeUnit.MILLISECONDS);

    /**
     * The front buffer threshold in which the stall is regarded as critical.
     */
    public final TimeConfigurationValue mCriticalFrontBufferThresholdMillis =
            newTimeConfigurationValue("playback.aloysius.criticalFrontBufferThresholdMillis",
                                                                 TimeSpan.fromSeconds(5.0), TimeUnit.MILLISECONDS);

    /**
     * The FB threshold in which the stall is regarded as normal.
     */
    public final TimeConfigurationValue mNormalFrontBufferThresholdMillis =
            newTimeConfigurationValue("playback.aloysius.normalFrontBufferThresholdMillis",
                                                                 TimeSpan.fromSeconds(10.0), TimeUnit.MILLISECONDS);

    /**
     * A blocklist for event type names that should not be reported as stalls.
     */
    public final ConfigurationValue<Set<String>> mPlaybackRestartAsStallEventBlockList =
            newSemicolonDelimitedStringSetConfigurationValue("playback.aloysius.playbackRestartAsStallEventBlockList",
                    "AudioTrackChange",
                    "AudioFormatChange",
                    "AudioTrackAndFormatChange",
                    "LiveRestartOnOriginFailover",
                    "LiveKeyRotation");

    /**
     * Whether or not player restarts should be reported as stall events.
     */
    public final ConfigurationValue<Boolean> mShouldReportPlayerRestartAsStallEvent =
            newBooleanConfigValue("playback.aloysius.shouldReportPlayerRestartAsStallEvent", true, ConfigType.SERVER);

    /**
     * Holder idiom. ALOYSIUS_CONFIG is created when InstanceHolder is first used, and JVM class
     * initialization makes that happen exactly once, even across threads.
     */
    public static class InstanceHolder {
        public static final AloysiusConfig ALOYSIUS_CONFIG = new AloysiusConfig();

        /**
         * Nothing needs to construct the holder; it exists only for its static field.
         */
        private InstanceHolder() { }
    }

    /**
     * Private, so InstanceHolder.ALOYSIUS_CONFIG is the only instance. Every configuration value
     * above is created by the base-class factories when this constructor runs.
     */
    private AloysiusConfig() { }

    /** @return whether Aloysius service is enabled. */
    public boolean isAloysiusEnabled() {
        // getValue() is called on every read and nothing is cached in this class.
        return mAloysiusEnabled.getValue();
    }

    /**
     * @return the maximum number of events to serialize, per call.
     */
    public int getMaxEventsToSerializePerCall() {
        // Default 200 events per call.
        return mMaxEventsToSerializePerCall.getValue();
    }

    /**
     * @return the maximum number of events that should be loaded into memory from the database
     */
    public int getMaxEventsToLoadAtBootstrap() {
        // Default 400 events.
        return mMaxEventsToLoadAtBootstrap.getValue();
    }

    /**
     * @return the maximum number of records that are allowed to be sent per dispatch event
     */
    public int getMaxRecordsToSendPerDispatch() {
        // Default 3 records per dispatch.
        return mMaxRecordsToSendPerDispatch.getValue();
    }

    /**
     * Returns mMaxRecordsAllowedInDB, default 100.
     */
    @SuppressWarnings("GoodTime")
    public int getMaxRecordsAllowedInDB() {
        return mMaxRecordsAllowedInDB.getValue();
    }

    /**
     * Returns mMaxDBSearchSizeAtBootstrap, default 10000.
     */
    @SuppressWarnings("GoodTime") public int getMaxDBSearchSizeAtBootstrap() {
        return mMaxDBSearchSizeAtBootstrap.getValue();
    }

    /**
     * @return The maximum number of variables that may be specified by SQL statements executed by the
     * MediaEventDAO.
     */
    public int getSQLiteMaxVariableCount() {
        // Default 900. A server value is used as it arrives; no range check is applied here.
        return mSQLiteMaxVariableCount.getValue();
    }

    /**
     * @return the minimum amount of disk space in megabytes that must be available on the device before Aloysius is
     * allowed to perform operations on the SQLite database.
     */
    public int getMinDiskSpaceMegabytesRequiredForAloysius() {
        // The unit is megabytes, not bytes; the default is 50.
        return mMinDiskSpaceMegabytesRequiredForAloysius.getValue();
    }

    /**
     * @return whether Aloysius should use activity scoped MediaEventReporters or the MediaEventQueue singleton.
     */
    public boolean shouldUnifyMediaEventReporters() {
        // Server-controlled, default true.
        return mShouldUnifyMediaEventReporters.getValue();
    }

    /**
     * @return whether or not to report retriable manifest errors.
     */
     public boolean shouldReportRetriableManifestError() {
         // Server-controlled, default true.
         return mShouldReportRetriableManifestError.getValue();
     }

    /**
     * @return The number of tries after which calls to the {@link com.amazon.avod.media.events.dao.SQLiteMediaEventDAO}
     * should attempt a retry before calling it quits and throwing an exception.
     */
    public int getNumTriesOnDBFailures() {
        // Default 3. The related backoff, mBackoffTimeForRetriesOnDBFailures, defaults to one
        // second and is held in milliseconds, so it reads as 1000.
        return mNumTriesOnDBFailures.getValue();
    }

    /**
     * Despite its name, this only answers whether a player restart of this type should be reported
     * as a stall.
     */
    public boolean shouldBeReportedToAloysius(final String eventType) {
        // True only when restart-as-stall reporting is on and the type is not blocklisted. With
        // defaults, "AudioTrackChange" gives false and any type not in the list gives true. With
        // the master flag off, every type gives false.
        return (mShouldReportPlayerRestartAsStallEvent.getValue()) && !mPlaybackRestartAsStallEventBlockList.getValue().contains(eventType);
    }
}
