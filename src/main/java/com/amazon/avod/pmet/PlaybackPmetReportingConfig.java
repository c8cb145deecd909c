/*
 * Declares server-configurable switches that gate which playback metrics are reported to PMET,
 * plus the set of titles allowed a title id pivot. Each field is created once, with its
 * configuration key and a boolean argument, when the single instance is built through the holder
 * class. Readers take values from SingletonHolder.INSTANCE, so all callers share one set of
 * configuration values.
 */
package com.amazon.avod.pmet;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

import java.util.Set;

/**
 * Server switches for which playback metrics go to PMET, and the titles that get a title id pivot.
 */
public class PlaybackPmetReportingConfig extends MediaConfigBase {
    /**
     * This is the holder idiom: the JVM initialises INSTANCE only when SingletonHolder is first
     * used, and class initialisation is thread safe, so the config is built lazily and only once.
     */
    public static final class SingletonHolder {
        public static final PlaybackPmetReportingConfig INSTANCE = new PlaybackPmetReportingConfig();

        private SingletonHolder() {
        }
    }

    /**
     * The key strings are the configuration entry names, and changing one makes this field read a
     * different entry.
     */
    public final ConfigurationValue<Boolean> mIsBufferingEventPmetReportingEnabled =
            newBooleanConfigValue("playback_pmet_bufferingEvent", true);
    public final ConfigurationValue<Boolean> mIsBufferingAnalysisPmetReportingEnabled =
            newBooleanConfigValue("playback_pmet_bufferingAnalysis", true);
    /**
     * This switch, the vod-origin switch and both title id pivot switches are created with false;
     * every other switch here is created with true.
     */
    public final ConfigurationValue<Boolean> mIsPlaybackSessionsPmetReportingHighPriority =
            newBooleanConfigValue("playback_pmet_playbackSessionsHighPriority", false);
    public final ConfigurationValue<Boolean> mIsPmetReportingCdnOriginPivotsEnabled =
            newBooleanConfigValue("playback_pmet_cdnOriginPivots", true);
    public final ConfigurationValue<Boolean> mIsPmetReportingVodOriginPivotsEnabled =
            newBooleanConfigValue("playback_pmet_vodOriginPivots", false);
    /**
     * Core and secondary metrics have separate title id pivot switches. Even with a switch on, a
     * TitleIdPivot reports an id only when that id is in the set it was given.
     */
    public final ConfigurationValue<Boolean> mIsPmetReportingCoreMetricsTitleIdPivotEnabled =
            newBooleanConfigValue("playback_pmet_coreMetricsTitleIdPivot", false);
    public final ConfigurationValue<Boolean> mIsPmetReportingSecondaryMetricsTitleIdPivotEnabled =
            newBooleanConfigValue("playback_pmet_secondaryMetricsTitleIdPivot", false);
    public final ConfigurationValue<Boolean> mIsSubtitleErrorPmetReportingEnabled =
            newBooleanConfigValue("playback_pmet_subtitleError", true);
    public final ConfigurationValue<Boolean> mIsSubtitleMetricsPmetReportingEnabled =
            newBooleanConfigValue("playback_pmet_subtitleMetrics", true);
    public final ConfigurationValue<Boolean> mIsRapidRecapMetricsPmetReportingEnabled =
            newBooleanConfigValue("playback_pmet_rapidRecapMetrics", true);
    public final ConfigurationValue<Boolean> mIsAdErrorPmetReportingEnabled =
            newBooleanConfigValue("playback_pmet_adError", true);
    public final ConfigurationValue<Boolean> mIsFragmentURLResolutionErrorsPmetReportingEnabled =
            newBooleanConfigValue("playback_pmet_fragmentUrlResolutionErrors", true);
    public final ConfigurationValue<Boolean> mIsCacheOperationPmetReportingEnabled =
            newBooleanConfigValue("playback_pmet_cacheOperation", true);
    public final ConfigurationValue<Boolean> mIsCacheStatusPmetReportingEnabled =
            newBooleanConfigValue("playback_pmet_cacheStatus", true);
    public final ConfigurationValue<Boolean> mIsCacheEvictionPmetReportingEnabled =
            newBooleanConfigValue("playback_pmet_cacheEviction", true);
    public final ConfigurationValue<Boolean> mIsUpscalerPmetReportingEnabled =
            newBooleanConfigValue("playback_pmet_upscaler", true);
    public final ConfigurationValue<Boolean> mIsLiveLookbackPolicyReportingEnabled =
            newBooleanConfigValue("playback_pmet_liveLookbackPolicy", true);
    public final ConfigurationValue<Boolean> mIsFragmentDownloadPmetReportingEnabled =
            newBooleanConfigValue("playback_pmet_fragmentDownload", true);
    public final ConfigurationValue<Boolean> mIsFragmentQualityPmetReportingEnabled =
            newBooleanConfigValue("playback_pmet_fragmentQuality", true);
    public final ConfigurationValue<Boolean> mIsManifestDownloadPmetReportingEnabled =
            newBooleanConfigValue("playback_pmet_manifestDownload", true);
    /** Titles whose metrics carry their title id; none by default. */
    public final ConfigurationValue<Set<String>> mPmetTitleIdPivotsWhitelist =
            newSemicolonDelimitedStringSetConfigurationValue("playback_pmet_titleIdPivotsWhitelist");
}
