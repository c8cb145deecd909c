package com.amazon.avod.media.ads.internal.config;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.atvplaybackresource.types.EntitlementType;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.PlaybackWeblabs;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.util.BetaConfigProvider;
import com.amazon.avod.util.DataUnit;
import com.amazon.avod.util.NoOpBetaConfig;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Ads playback settings, each bound to a config key with a default. getInstance gives the one
 * shared instance, and the getters below read those values.
 */
public class AdsConfig extends MediaConfigBase {
    /**
     * Only getInstance assigns this within this class. It stays null until the first getInstance
     * call, so code that reads the field directly before then sees null.
     */
    public static AdsConfig INSTANCE;

    /**
     * The default is 45000 ms, or 45 seconds, read in milliseconds.
     */
    public final TimeConfigurationValue mAdPreloadDownloadTimeout = newTimeConfigurationValue("ads_preloadDownloadTimeoutMilliseconds",
            TimeSpan.fromMilliseconds(45000L),
            TimeUnit.MILLISECONDS); // Ad preload download timeout.

    /**
     * Each of these sets is parsed from one string split on ";".
     */
    public final ConfigurationValue<Set<String>> mWhitelistUrls = newStringSetConfigValue("ads_clickThroughWhitelist", "", ";");
    public final ConfigurationValue<Set<String>> mBlacklistUrls = newStringSetConfigValue("ads_clickThroughBlacklist", "", ";");
    /**
     * The default holds two cookie domains separated by ";".
     */
    public final ConfigurationValue<Set<String>> mAllowedCookieDomains = newStringSetConfigValue("ads_cookieDomainWhitelist", "vendor.example;vindicosuite.com", ";");

    /**
     * The default is 100 megabytes, converted to bytes by DataUnit and stored as a long.
     */
    public final ConfigurationValue<Long> mAdCacheMaxSizeBytes = newLongConfigValue("ads_cacheSizeBytes",
            DataUnit.MEGABYTES.toBytes(100.0F));

    /**
     * This key starts with "ad_" rather than the "ads_" used by the other keys here.
     */
    public final ConfigurationValue<Integer> mAdCacheBitrateKbps = newIntConfigValue("ad_cacheBitrateKbps", 5000);

    public final ConfigurationValue<Float> mAdBreakBufferMillisFactor = newFloatConfigValue("ads_adBreakBufferMillisFactor", 1.5f);

    public final ConfigurationValue<Integer> mAdBreakNumBuffersThreshold = newIntConfigValue("ads_adBreakNumBuffersThreshold", 3);

    /**
     * The default is 10 seconds, read in seconds. getAdClipPrepareTimeout returns it.
     */
    public final TimeConfigurationValue mAdClipPrepareTimeout = newTimeConfigurationValue("ads_clipPrepareTimeoutSeconds",
        TimeSpan.fromSeconds(10.0),
        TimeUnit.SECONDS);

    public final ConfigurationValue<Float> mAdVolumeScaleFactor = newFloatConfigValue("ads_adVolumeScaleFactor", 1.0f);

    //this is in seconds
    public final TimeConfigurationValue mTEVSRequestFrequency =
            newTimeConfigurationValue("ads_mTEVSRequestFrequencyInSeconds",
                    TimeSpan.fromSeconds(6.0),
                    TimeUnit.SECONDS);

    public final TimeConfigurationValue mGPAIDFetchTimeOut =
            newTimeConfigurationValue("ads_GPAIDFetchTimeOutInSeconds",
                    TimeSpan.fromMilliseconds(1000),
                    TimeUnit.MILLISECONDS);

    public final ConfigurationValue<Boolean> mLiveTrackingUriRefreshEnabled = newBooleanConfigValue("ads_refreshTrackingUriForLive", true);
    public final ConfigurationValue<Long> mMaxClipPlaybackTimeWithoutPositionProgressionSeconds =
            newLongConfigValue("ads_maxClipPlaybackTimeWithoutPositionProgressionSeconds", 30);
    public final ConfigurationValue<Set<String>> mLiveSupportedAdTrackingEvents = newStringSetConfigValue(
            "ads_liveSupportedAdTrackingEvents", "impression;start;firstQuartile;midpoint;thirdQuartile;complete", ";");
    /** Whether VAST Extension elements are kept as XML trees (which the IVA parsers read). */
    public final ConfigurationValue<Boolean> mShouldParseVastExtensionIntoDom =
            newBooleanConfigValue("ads_shouldParseVastExtensionIntoDom", true);
    public final ConfigurationValue<Boolean> mLiveTrackingEmsgRefreshEnabled =
            newBooleanConfigValue("ads_enableEmsgBasedTrackingUriForLive", false);
    /**
     * The hard-off flag is separate from the refresh flag above and defaults to false.
     */
    public final ConfigurationValue<Boolean> mLiveTrackingHardOff =
            newBooleanConfigValue("ads_refreshTrackingUriForLiveHardOff", false); // note: off means that BB will NOT refresh.

    public final ConfigurationValue<Boolean> mEnableVastReporting =
            newBooleanConfigValue("ads_enableVastReporting", true);

    // Number of threads to use when sending reports for live ads.
    public final ConfigurationValue<Integer> mAdLiveBeaconThreads = newIntConfigValue("ads_liveBeaconThreads", 2);

    // Timeout for a live ad reporting call
    public final TimeConfigurationValue mLiveBeaconTimeout = newTimeConfigurationValue("ads_liveBeaconTimeoutMillis",
            TimeSpan.fromMilliseconds(4000L),
            TimeUnit.MILLISECONDS);

    public final ConfigurationValue<Boolean> mHonorAdScalableProperty = newBooleanConfigValue("ads_honorAdScalableProperty", false);

    public final ConfigurationValue<Boolean> mIgnoreUnsupportedCreativeTypes =
            newBooleanConfigValue("ads_ignoreUnsupportedCreativeTypes", true);

    public final ConfigurationValue<Boolean> mPreInitAdPreloadingEnabled =
            newBooleanConfigValue("ads_enablePreInitAdPreloading", true);

    public final ConfigurationValue<Boolean> mPrimePreRollCacheEnabled =
            newBooleanConfigValue("ads_enablePrimePreRollCache", true);

    /**
     * This defaults to false, so missed prime pre-roll ads are not skipped unless configured.
     */
    public final ConfigurationValue<Boolean> mSkipMissedPrimePreRollAds =
            newBooleanConfigValue("ads_skipMissedPrimePreRollAds", false);

    public final ConfigurationValue<Boolean> mDumpVastManifestToLogs =
        newBooleanConfigValue("ads_dumpVastManifestToLogs", false);

    public final ConfigurationValue<Boolean> mEnabledAdIdBasedCaching =
        newBooleanConfigValue("ads_enableAdIdBasedCaching", true);

    public final ConfigurationValue<Boolean> mEnablePersistentCacheForDraperPreRolls =
            newBooleanConfigValue("ads_enablePersistentCacheForDraperPreRolls", true);

    /**
     * AVOD pre-roll persistent caching defaults off, while the Draper one above defaults on.
     */
    public final ConfigurationValue<Boolean> mEnablePersistentCacheForAvodPreRolls =
            newBooleanConfigValue("ads_enablePersistentCacheForAvodPreRolls", false);

    public final ConfigurationValue<Integer> mBeaconRetries = newIntConfigValue("ads_beaconRetries", 3);

    /**
     * Beacons default to a 10 s timeout, while ad requests below default to 3 s. Both get 3
     * retries by default.
     */
    public final TimeConfigurationValue mBeaconTimeout = newTimeConfigurationValue("ads_beaconTimeout",
        TimeSpan.fromMilliseconds(10000),
        TimeUnit.MILLISECONDS);

    public final ConfigurationValue<Integer> mRequestRetries = newIntConfigValue("ads_requestRetries", 3);

    public final TimeConfigurationValue mRequestTimeout = newTimeConfigurationValue("ads_requestTimeout",
        TimeSpan.fromMilliseconds(3000),
        TimeUnit.MILLISECONDS);

    public final ConfigurationValue<String> mUserAgent = newStringConfigValue("ads_userAgent", "AivAndroidPlayer/1.0 (AndroidDevice)");

    /**
     * Transition in and out both default to 500 ms.
     */
    public final TimeConfigurationValue mAdTransitionInTime = newTimeConfigurationValue("ads_transitionInTimeMillis",
            TimeSpan.fromMilliseconds(500),
            TimeUnit.MILLISECONDS);

    public final TimeConfigurationValue mAdTransitionOutTime = newTimeConfigurationValue("ads_transitionOutTimeMillis",
            TimeSpan.fromMilliseconds(500),
            TimeUnit.MILLISECONDS);

    //Below config value is a semicolon-delimited set of strings. If the title has any of these offerType's, we will not wait for draper ads response in Watch From Beg.
    //This value is defaulted to empty set, which means we will still wait for draper response
    public final ConfigurationValue<Set<String>> mDNWFDOfferTypeList = newSemicolonDelimitedStringSetConfigurationValue("ads_DoNotWaitForDraperOfferTypeList", new String[0]);

    // Below config value is used to skip further ads processing early when the ads manifest is empty
    public final ConfigurationValue<Boolean> mShouldEnableEmptyAdsManifestParsingOptimization =
        newBooleanConfigValue("ads_ShouldEnableEmptyAdsManifestParsingOptimization", true, ConfigType.SERVER);

    // Server configs for reusing cached cuepoint playlists and the TTL of cached cuepoints
    {
        // These three server values are created but not stored in fields, so this class gives no
        // field or getter to read them back.
        newBooleanConfigValue("ads_shouldReuseCachedCuepointPlaylist", false, ConfigType.SERVER);
        newBooleanConfigValue("ads_shouldReuseCachedCuePointPlaylistInDAGPath", false, ConfigType.SERVER);
        // The default TTL is 86400 seconds, which is 24 hours.
        newTimeConfigurationValue("ads_cachedCuepointTimeToLiveInSeconds", TimeSpan.fromSeconds(86400.0),
            TimeUnit.SECONDS, ConfigType.SERVER);
    }

    // Below config value is a semicolon-delimited set of offer Types. We will not insert ads for these offer types
    public final ConfigurationValue<Set<String>> mBlackListOfferTypes = newSemicolonDelimitedStringSetConfigurationValue("ads_offerTypeBlackList",
            new String[]{EntitlementType.A4K_SUBSCRIPTION.name(), EntitlementType.RENTAL.name(), EntitlementType.PURCHASE.name()});

    // Timespan around cuePoints used when selecting ads
    public final TimeConfigurationValue mAdSelectionTimeSpan =
        newTimeConfigurationValue("ads_selectorTimeSpanMilliseconds",
            TimeSpan.fromMilliseconds(250),
            TimeUnit.MILLISECONDS);

    // Below config value is a semicolon-delimited set of strings, which aids in identifying Draper ads.
    // Right now this is defaulted to "atvdraperschedulingservice"
    public final ConfigurationValue<Set<String>> mDraperTypes = newSemicolonDelimitedStringSetConfigurationValue("ads_DraperTypes", new String[] {

        "atvdraperschedulingservice"

    });

    /**
     * The default is 5 seconds, read in seconds.
     */
    public final TimeConfigurationValue mAdClipBufferingTimeout = newTimeConfigurationValue("ads_clipBufferingTimeoutSeconds",
        TimeSpan.fromSeconds(5.0),
        TimeUnit.SECONDS);

    /**
     * adMaster mode is off by default. The adMaster URL and skip values below apply only in that
     * mode.
     */
    public final ConfigurationValue<Boolean> mAdMasterEnabled = newBooleanConfigValue("ads_adMaster_enabled", false);

    /**
     * This key uses the "adstatemachine_" prefix rather than "ads_".
     */
    public final ConfigurationValue<Boolean> mShouldShutdownExecutor =
        newBooleanConfigValue("adstatemachine_shouldShutdownAdsExecutor", false);

    /**
     * This defaults to true. shouldDeinitOnPlaybackStop returns it.
     */
    public final ConfigurationValue<Boolean> mShouldDeinitOnPlaybackStop =
            newBooleanConfigValue("ads_shouldDeinitOnPlaybackStop", true);

    // Override of the device ad insertion type
    public final ConfigurationValue<String> mDeviceAdInsertionTypeOverride =
        newStringConfigValue("ads_deviceAdInsertionTypeOverride",
                            "SSAI",
                            ConfigType.SERVER);

    // Config values only used when running in adMaster mode
    public final ConfigurationValue<String> mAdMasterEncodedManifestURL = newStringConfigValue("ads_adMaster_encodedManifestURL", "https://tiny.vendor.example/8zmq6v9p/drapermanifest");
    public final ConfigurationValue<String> mAdMasterLearnMoreURL = newStringConfigValue("ads_adMaster_learnMoreURL", "https://www.vendor.example");
    public final ConfigurationValue<Boolean> mAdMasterSkipEnabled = newBooleanConfigValue("ads_adMaster_skipEnabled", true);
    {
        // Like the block above, this value is created but not kept, so nothing here reads
        // ads_adMaster_addToWatchlistEnabled.
        newBooleanConfigValue("ads_adMaster_addToWatchlistEnabled", true);
    }

    public final ConfigurationValue<Boolean> mAdMidRollAggressiveCaching = newBooleanConfigValue("ads_enableMidRollAggressiveCaching", true);

    public final ConfigurationValue<Boolean> mUseBoltHttp = newBooleanConfigValue("ads_useBoltHttp", true);

    public final ConfigurationValue<Boolean> mUseDeviceUserAgent = newBooleanConfigValue("ads_useDeviceUserAgent", true);

    /*
     * If True, no cue points will be returned for child role profiles
     */
    public final ConfigurationValue<Boolean> mSuppressCuepointsForChildRole = newBooleanConfigValue("ads_suppressCuepointsForChildRole", true);

    /*
    * If True, Start and Stop events will not get reported for AdClips
    */
    public final ConfigurationValue<Boolean> mSuppressAdClipStartStopReporting = newBooleanConfigValue("ads_suppressAdClipStartStopReporting", true);

    /*
     * If True, Skip button will be shown on ad clips.
     */
    public final ConfigurationValue<Boolean> mEnableAdClipSkip = newBooleanConfigValue("ads_skip", false);

    /*
     * If True, SSAI will be enabled for playback.
     */
    public final ConfigurationValue<Boolean> mShouldEnableSSAI = newBooleanConfigValue("ads_enableSSAI_2", true);

    /*
     * If True, SSAI will be enabled for download.
     */
    public final ConfigurationValue<Boolean> mShouldEnableSSAIForDownloads = newBooleanConfigValue("ads_enableSSAIForDownloads", false);

    /*
     * If True, SSAI will be enabled for download in Beta.
     */
    public final ConfigurationValue<Boolean> mShouldEnableSSAIForDownloadsInBeta = newBooleanConfigValue("ads_enableSSAIForDownloadsInBeta", false);

    /* If True, FragmentDownloader will be enabled for SSAI downloads.
     */
    public final ConfigurationValue<Boolean> mShouldEnableFragmentDownloaderForSSAIDownloads =
            newBooleanConfigValue("ads_shouldEnableFragmentDownloaderForSSAIDownloads", true);

    /*
     * Offsets applied to the ad break start and end when seeking over an ad break.
     */
    public final ConfigurationValue<Long> mSeekOverAdBreakStartOffsetInMs =
        newLongConfigValue("ads_seekOverAdBreakStartOffsetInMs", 50);
    /**
     * Both seek offsets default to 50 ms. Unlike the TimeSpan values, they are plain longs in
     * milliseconds.
     */
    public final ConfigurationValue<Long> mSeekOverAdBreakEndOffsetInMs =
        newLongConfigValue("ads_seekOverAdBreakEndOffsetInMs", 50);

    /*
     * If True, AloysiusPlaybackStartEvent will be reported while playing ad-clips
     */
    public final ConfigurationValue<Boolean> mShouldReportPlaybackStartEventDuringAds =
            newBooleanConfigValue("ads_shouldReportPlaybackStartEventDuringAds", true);

    /**
     * This defaults to true.
     */
    public final ConfigurationValue<Boolean> mIsAdsAloysiusStateTransitionEnabled =
            newBooleanConfigValue("ads_isAdsAloysiusStateTransitionEnabled", true);

    /* This flag tells if we want to send the responseStatus as part of TEVS response or not
     */
    public final ConfigurationValue<Boolean> mShouldReportTEVSEmptyAvailsResponse =
            newBooleanConfigValue("ads_shouldReportTEVSResponseStatus", false);

    /**
     * This set is parsed from one string split on ";", the same way as the click-through sets.
     */
    public final ConfigurationValue<Set<String>> mSafeListedTitleIDsForTEVSReporting = newStringSetConfigValue("ads_safeListTitleIDsForTEVSReporting", "", ";");

    // Timeline type of the VAST manifest, absolute by default.
    public final ConfigurationValue<String> mVASTManifestTimelineType = newStringConfigValue("ads_vastManifestTimelineType", "absolute");

    // Timeout to allow for VAST manifest to be non-null.
    public final ConfigurationValue<Long> mTimelineManagerInitializationTimeoutInMilliseconds = newLongConfigValue("ads_timelineManagerInitializationTimeoutInMilliseconds", 5000L);

    /**
     * This defaults to true.
     */
    public final ConfigurationValue<Boolean> mReportLiveAdBeaconsToREX =
            newBooleanConfigValue("ads_reportLiveAdBeaconsToREX", true);


    /**
     * This defaults to true. The offer types in ads_DoNotWaitForDraperOfferTypeList still skip the
     * wait.
     */
    public final ConfigurationValue<Boolean> mShouldEnableDraperForWatchFromBeginning =
            newBooleanConfigValue("ads_shouldEnableDraperForWatchFromBeginning", true);

    // Whether the PRS V1 audit ping fallback is enabled.
    public final ConfigurationValue<Boolean> mPrsV1AuditPingFallbackEnabled =
            newBooleanConfigValue("ads_prsv1AuditPingFallbackEnabled", true);

    //The value is settings the Trust interval value for ad metrics reporting.
    public final ConfigurationValue<Long> mStrictModeTrustIntervalForBeaconReportingInMillis =
            newLongConfigValue("ads_strictModeTrustIntervalForBeaconReportingInMillis", 500L);

    /**
     * This is off by default, so ad plan timeouts in the DAG SSAI path stay disabled unless
     * configured.
     */
    public final ConfigurationValue<Boolean> mShouldEnableAdPlanTimeOutInDAGSSAI
            = newBooleanConfigValue("ads_shouldEnableAdPlanTimeOutInDAGSSAI", false);

    //Suppresses Adbreaks / Cuepoints for downloads.
    public final ConfigurationValue<Boolean> mSuppressAdsForDownloads = newBooleanConfigValue("ads_suppressAdsForDownloads", true);

    /**
     * This defaults to false.
     */
    public final ConfigurationValue<Boolean> mShouldSendAloysiusContentEventForLive =
        newBooleanConfigValue("ads_shouldSendAloysiusContentEventForLive", false);


    /**
     * Synchronized so concurrent first calls build exactly one instance. Every later call returns
     * that same object.
     */
    public static synchronized AdsConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AdsConfig();
        }

        return INSTANCE;
    }

    /**
     * Private, so outside this class getInstance is the only way to get an instance.
     */
    private AdsConfig() {
        // Private constructor for singleton class
    }

    public int getCacheBitrateKbps() {
        return mAdCacheBitrateKbps.getValue();
    }

    /**
     * The default factor is 1.5.
     */
    public float getAdBreakBufferMillisFactor() {
        return mAdBreakBufferMillisFactor.getValue();
    }

    /**
     * The default threshold is 3.
     */
    public int getAdBreakNumBuffersThreshold() { return mAdBreakNumBuffersThreshold.getValue(); }

    public TimeSpan getAdClipPrepareTimeout() {
        return mAdClipPrepareTimeout.getValue();
    }

    /**
     * The default scale factor is 1.0.
     */
    public float getAdVolumeScaleFactor() {
        return mAdVolumeScaleFactor.getValue();
    }

    /**
     * @return timeout to fetch GPAID
     */
    public TimeSpan getGPAIDFetchTimeOut() { return mGPAIDFetchTimeOut.getValue(); }

    /**
     * This reads ads_enablePreInitAdPreloading, which defaults to true.
     */
    public boolean getPreInitAdPreloadingEnabled() {
        return mPreInitAdPreloadingEnabled.getValue();
    }

    /**
     * This reads ads_enablePrimePreRollCache, which defaults to true.
     */
    public boolean getPrimePreRollCacheEnabled() {
        return mPrimePreRollCacheEnabled.getValue();
    }

    public ConfigurationValue<Boolean> getEnableVastReporting() {
        return mEnableVastReporting;
    }

    /**
     * The thread count comes from ads_liveBeaconThreads, which defaults to 2.
     */
    public int getBeaconThreadCount() {
        return mAdLiveBeaconThreads.getValue();
    }

    /**
     * This returns the ads_beaconRetries count, not ads_requestRetries.
     */
    public int getBeaconRetries(){
        return mBeaconRetries.getValue();
    }

    public int getRequestRetries(){
        return mRequestRetries.getValue();
    }

    public TimeSpan getRequestTimeout() {
        return mRequestTimeout.getValue();
    }

    public String getUserAgent(){
        return mUserAgent.getValue();
    }

    /**
     * @return whether ad id based caching is enabled
     */
    public boolean isAdIdBasedCachingEnabled() { return mEnabledAdIdBasedCaching.getValue(); }

    public TimeSpan getAdTransitionInTime() {return mAdTransitionInTime.getValue(); }

    public TimeSpan getAdTransitionOutTime() {return mAdTransitionOutTime.getValue(); }

    /**
     * This reads ads_useBoltHttp, which defaults to true.
     */
    public boolean isBoltHttpClientEnabledForAds() {
        return mUseBoltHttp.getValue();
    }

    /**
     * This defaults to true.
     */
    public boolean shouldSuppressCuepointsForChildRole() { return mSuppressCuepointsForChildRole.getValue(); }

    public boolean shouldDeinitOnPlaybackStop() { return mShouldDeinitOnPlaybackStop.getValue(); }

    /**
     * This defaults to true, so start and stop events are suppressed unless configured otherwise.
     */
    public boolean shouldSuppressAdClipStartStopReporting()
    {
        return mSuppressAdClipStartStopReporting.getValue();
    }

    /**
     * This reads ads_enableSSAI_2 and covers playback only. Downloads use
     * isSSAIEnabledForDownloads, which also needs a weblab.
     */
    public boolean isSSAIEnabled() {
        return mShouldEnableSSAI.getValue();
    }

    public boolean isSSAIEnabledForDownloads() {
        // The weblab is looked up by name on every call. If it is missing from the map, the caller
        // counts as out of treatment.
        MobileWeblab abtest = PlaybackWeblabs.PLAYBACK_WEBLABS_MAP.get("AIVPLAYERS_SSAI_SINGLE_PERIOD_DOWNLOADS_380281");
        // Only treatment T1 counts. Control and any other treatment leave SSAI downloads off.
        boolean inTreatment = (abtest != null) && (abtest.getCurrentTreatment().equals(WeblabTreatment.T1));
        // Both the config flag and T1 are needed. For example, flag true with control gives false,
        // and flag false with T1 gives false.
        boolean shouldEnableSSAIForDownloadsGlobally = mShouldEnableSSAIForDownloads.getValue() && inTreatment;
        // This branch never changes the result. It only requires both beta singletons to be
        // non-null, and Objects.requireNonNull throws NullPointerException if either is null.
        if (!shouldEnableSSAIForDownloadsGlobally && mShouldEnableSSAIForDownloadsInBeta.getValue()) {
            // The beta config in use is a no-op one, so beta users do not enable SSAI downloads.
            Objects.requireNonNull(BetaConfigProvider.SingletonHolder.INSTANCE);
            Objects.requireNonNull(NoOpBetaConfig.SingletonHolder.INSTANCE);
        }

        // The result depends only on the global flag and the weblab. The beta flag has no effect
        // on it.
        return shouldEnableSSAIForDownloadsGlobally;
    }
}
