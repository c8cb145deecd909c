/*
 * Holds the tunable settings for the offline content cache and the live session cache in one
 * shared instance. Each setting is a ConfigurationValue created in the private constructor from a
 * key and a default, and some of them also take a TimeUnit, an enum class or ConfigType.SERVER.
 * Callers read a setting through getValue() or through the small getters at the end, which call
 * getValue() each time they are invoked. LiveCache reads the live session count, the session time
 * to live and the eviction switch from here.
 */
package com.amazon.avod.media.contentcache.internal;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Configuration values for the cache.
 */
public class CacheConfig extends MediaConfigBase {

    /**
     * This is the only instance; because the constructor is private, every caller shares these
     * values.
     */
    public static final CacheConfig INSTANCE = new CacheConfig();

    public final ConfigurationValue<Boolean> mShouldEnableAuxCacheKeyTTL;
    public final ConfigurationValue<Boolean> mShouldEnableAuxCacheKeyTTLOverride;
    public final ConfigurationValue<Integer> mMaxNumberOfTries;
    public final TimeConfigurationValue mTimeToLive;
    public final TimeConfigurationValue mTimeToLiveForAuxillaryEnabledContents;

    public final TimeConfigurationValue mExpirationCheckFrequency;
    public final TimeConfigurationValue mTimeIntervalToReportCacheMetrics;

    public final ConfigurationValue<Integer> mMaxCacheRecords;
    public final ConfigurationValue<Long> mMinFreeSpaceMB;
    public final ConfigurationValue<Long> mMaxCacheSizeMB;
    public final ConfigurationValue<MediaQuality> mQualityToCache;
    /**
     * As a field initializer, this is assigned before the constructor body runs; it exposes the
     * shared streaming playback settings alongside the cache settings.
     */
    public final SmoothStreamingPlaybackConfig mSmoothStreamingPlaybackConfig =
            SmoothStreamingPlaybackConfig.INSTANCE;
    public final ConfigurationValue<Boolean> mShouldBlockCachingOnForegroundApplication;
    public final ConfigurationValue<Set<String>> mForegroundApplicationPrefixWhitelist;

    public final ConfigurationValue<Boolean> mShouldBlockCachingOfUnownedContent;
    public final ConfigurationValue<Boolean> mIsRecordExpiryValidationEnabled;

    public final ConfigurationValue<Boolean> mIsLiveCachePeriodicExpiryCheckEnabled;
    public final TimeConfigurationValue mLiveExpirationCheckFrequency;
    public final TimeConfigurationValue mLiveTimeToLive;
    public final TimeConfigurationValue mLiveSessionTimeToLive;
    public final ConfigurationValue<Boolean> mIsTimeToLiveEvictionEnabled;
    public final ConfigurationValue<Boolean> mShouldCacheLiveContentSessions;

    public final ConfigurationValue<Integer> mMaxCachedLiveContentSessionCount;
    public final ConfigurationValue<Integer> mLiveMaxNumberOfTries;
    public final ConfigurationValue<Boolean> mUseCacheDirectoryFileSize;
    public final ConfigurationValue<Boolean> mShareOfflineKeyId;
    public final ConfigurationValue<Boolean> mShouldAllowEvictionDuringPlayback;

    public final ConfigurationValue<Boolean> mIsEPrivacyConsentValidationEnabled;

    public final ConfigurationValue<Boolean> mShouldCheckCurrentUserAccountId;

    /**
     * Whether the state of downloadable records, both client and server cached, is validated.
     */
    public final ConfigurationValue<Boolean> mIsValidateRecordStateEnabled;

    private CacheConfig() {
        // The TimeUnit passed with each time value matches the unit named in its key, seconds or
        // minutes. For instance, the five-day default below is 120 hours, which is 432000 seconds.
        mMaxNumberOfTries = newIntConfigValue("cache_maxNumberOfTries", 5);
        //Five days to keep cached content alive
        mTimeToLive = newTimeConfigurationValue("cache_TimeToLiveSeconds",
                TimeSpan.fromHours(24 * 5), TimeUnit.SECONDS);
        //Auxillary enabled contents should keep cache for no more than 2 hrs
        mTimeToLiveForAuxillaryEnabledContents = newTimeConfigurationValue(
                "cache_TimeToLiveSecondsForAuxillariesEnabledContents", TimeSpan.fromHours(2),
                TimeUnit.SECONDS);
        //Check the cache every hour
        mExpirationCheckFrequency = newTimeConfigurationValue("cache_TimeToLiveCheckSeconds",
                TimeSpan.fromHours(1), TimeUnit.SECONDS);
        // Sixty minutes under a key counted in minutes, so by default this matches the hourly
        // expiry check above but is tuned separately.
        mTimeIntervalToReportCacheMetrics = newTimeConfigurationValue(
                "cache_TimeToReportNumberOfTitlesAndMemoryCachedMinutes", TimeSpan.fromMinutes(60),
                TimeUnit.MINUTES);
        mMaxCacheRecords = newIntConfigValue("cache_maxNumRecords", 200);
        mMinFreeSpaceMB = newLongConfigValue("cache_minFreeSpaceMB", 1024);
        mMaxCacheSizeMB = newLongConfigValue("cache_maxCacheSizeMB_2", 500);

        // MediaQuality.class is passed so the stored value is typed as a MediaQuality; MEDIUM is
        // the default.
        mQualityToCache = newEnumConfigValue("cache_qualityToCache", MediaQuality.MEDIUM,
                MediaQuality.class);

        mShouldBlockCachingOnForegroundApplication = newBooleanConfigValue(
                "cache_shouldBlockCachingOnForegroundApplication_2", false);
        // The value is split on semicolons: a stored value such as "x.y;x.z" yields two prefixes,
        // while the default yields a one-element set.
        mForegroundApplicationPrefixWhitelist =
                newSemicolonDelimitedStringSetConfigurationValue(
                        "cache_foregroundApplicationPrefixWhitelist",
                        "com.amazon");

        mShouldBlockCachingOfUnownedContent = newBooleanConfigValue(
                "cache_shouldBlockCachingOfUnownedContent",  true);

        mIsRecordExpiryValidationEnabled = newBooleanConfigValue(
                "cache_isRecordExpiryValidationEnabled",  true);

        // Live cache configs
        mIsLiveCachePeriodicExpiryCheckEnabled = newBooleanConfigValue(
                "liveCache_isPeriodicExpiryCheckEnabled",  true);
        //Check every hour
        mLiveExpirationCheckFrequency = newTimeConfigurationValue("liveCache_timeToLiveCheckMinutes",
                TimeSpan.fromMinutes(60), TimeUnit.MINUTES);

        // Expire cached live sessions after 60 minutes
        mLiveTimeToLive = newTimeConfigurationValue("liveCache_timeToLiveMinutes",
                TimeSpan.fromMinutes(60), TimeUnit.MINUTES);

        // Unlike mLiveTimeToLive, which is counted in minutes, this setting defaults to 60
        // seconds. LiveCache uses this value, not mLiveTimeToLive, as the delay before it evicts
        // and ends a cached session.
        mLiveSessionTimeToLive = newTimeConfigurationValue(
                "liveCache_sessionTimeToLiveSeconds", TimeSpan.fromSeconds(60), TimeUnit.SECONDS);

        // LiveCache reads this once when it is constructed; when it is false, LiveCache schedules
        // no eviction tasks and cancels none.
        mIsTimeToLiveEvictionEnabled = newBooleanConfigValue(
                "liveCache_isTimeToLiveEvictionEnabled",  true);

        mShouldCacheLiveContentSessions = newBooleanConfigValue(
                "liveCache_shouldCacheContentSessions",  true);

        // LiveCache ends and drops its oldest session when it already holds this many. With the
        // default of 2, adding a third title evicts the first.
        mMaxCachedLiveContentSessionCount = newIntConfigValue(
                "liveCache_maxCachedContentSessionCount", 2);

        mLiveMaxNumberOfTries = newIntConfigValue("liveCache_maxTryCount", 2);

        mUseCacheDirectoryFileSize = newBooleanConfigValue(
                "cache_useCacheDirectoryFileSize", true);

        // From here on, each setting is created with ConfigType.SERVER, unlike the earlier ones,
        // which use the two-argument form.
        mShareOfflineKeyId = newBooleanConfigValue(
                "cache_shareOfflineKeyId", true, ConfigType.SERVER);

        mShouldEnableAuxCacheKeyTTL = newBooleanConfigValue(
                "cache_isAuxCacheTTLEnabled",  true, ConfigType.SERVER);

        // The override is read only through shouldUseAuxCacheTTL, where it can turn the auxiliary
        // time to live on even when cache_isAuxCacheTTLEnabled is false.
        mShouldEnableAuxCacheKeyTTLOverride = newBooleanConfigValue(
                "cache_isAuxCacheTTLEnabledOverride",  false, ConfigType.SERVER);

        mShouldAllowEvictionDuringPlayback = newBooleanConfigValue(
                "cache_shouldAllowEvictionDuringPlayback",  false, ConfigType.SERVER);

        mIsEPrivacyConsentValidationEnabled = newBooleanConfigValue(
                "cache_isEPrivacyConsentValidationEnabled", true, ConfigType.SERVER);

        mShouldCheckCurrentUserAccountId = newBooleanConfigValue(
                "cache_shouldCheckCurrentUserAccountId", false, ConfigType.SERVER);

        mIsValidateRecordStateEnabled = newBooleanConfigValue(
                "cache_isValidateRecordStateEnabled",  true, ConfigType.SERVER);
    }

    /** Maximum number of tries for cache content. */
    public int getMaxNumberOfTries() {
        return mMaxNumberOfTries.getValue();
    }

    /**
     * The maximum number of live content sessions to be cached.
     */
    public int getMaxCachedLiveContentSessionCount() {
        // LiveCache calls this on every addToCache, so each addition is checked against the
        // current value rather than the one at startup.
        return mMaxCachedLiveContentSessionCount.getValue();
    }

    /** Maximum number of tries for live cache content. */
    public int getLiveMaxNumberOfTries() {
        return mLiveMaxNumberOfTries.getValue();
    }

    public int getMaxNumberOfCacheRecords() {
        return mMaxCacheRecords.getValue();
    }

    /**
     * @return whether the time to live for auxillary enabled contents is used
     */
    public boolean shouldUseAuxCacheTTL() {
        // The result is true if either flag is set. With the defaults, true and false, it returns
        // true; only when both flags are false is the auxiliary time to live turned off.
        return mShouldEnableAuxCacheKeyTTL.getValue() || mShouldEnableAuxCacheKeyTTLOverride.getValue();
    }
}
