package com.amazon.avod.playbackclient.trickplay.internal;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * Configuration class for trickplay event reporting.
 */
public class TrickplayEventReporterConfig extends MediaConfigBase {
    /**
     * Each field is assigned once in the private constructor from one boolean key. Its key is the
     * field name without "m", with a "playback_" prefix.
     */
    public final ConfigurationValue<Boolean> mReportTrickplayEventsToQos;
    public final ConfigurationValue<Boolean> mReportTrickplayEventsToPmet;
    public final ConfigurationValue<Boolean> mReportTrickplayEventsToAloysius;
    /**
     * Each *ToPmet flag below gates a single scrubbing metric, and all of them default to true.
     */
    public final ConfigurationValue<Boolean> mReportTrickplayImageLatencyToPmet;
    public final ConfigurationValue<Boolean> mReportTrickplayImageFidelityToPmet;
    public final ConfigurationValue<Boolean> mReportTrickplayImageUpdateFailurePctToPmet;
    public final ConfigurationValue<Boolean> mReportSyeTrickplayNumImageQualityFlipToPmet;
    public final ConfigurationValue<Boolean> mReportSyeTrickplayAvgImageWidthToPmet;
    public final ConfigurationValue<Boolean> mReportTrickplayScrubbingDurationToPmet;
    public final ConfigurationValue<Boolean> mReportTrickplayPlaybackPositionChangeToPmet;
    public final ConfigurationValue<Boolean> mReportTrickplayTimeToFirstSeekToPmet;

    /**
     * Private constructor; use the singleton holder.
     */
    private TrickplayEventReporterConfig() {

        // Scrubbing event reporting for live and VOD content
        newBooleanConfigValue("playback_reportLiveTrickplayScrubbingEvents", true);
        // VOD scrubbing events default to off, unlike every other flag here.
        newBooleanConfigValue("playback_reportVODTrickplayScrubbingEvents", false);

        // Should we report trickplay scrubbing events to backend services
        mReportTrickplayEventsToQos = newBooleanConfigValue("playback_reportTrickplayEventsToQos", true);

        // The Qos, Pmet and Aloysius flags each switch one reporting destination on its own.
        mReportTrickplayEventsToPmet = newBooleanConfigValue("playback_reportTrickplayEventsToPmet", true);

        mReportTrickplayEventsToAloysius = newBooleanConfigValue("playback_reportTrickplayEventsToAloysius", true);

        // Amount of time (in msec) taken for the current image to be loaded from local storage
        mReportTrickplayImageLatencyToPmet = newBooleanConfigValue("playback_reportTrickplayImageLatencyToPmet", true);

        // Image fidelity (current trickplay time to requested image timecode) in msec.
        mReportTrickplayImageFidelityToPmet = newBooleanConfigValue("playback_reportTrickplayImageFidelityToPmet", true);

        // Percentage of image updates that failed
        mReportTrickplayImageUpdateFailurePctToPmet = newBooleanConfigValue("playback_reportTrickplayImageUpdateFailurePctToPmet", true);

        // Number of image quality changes (hi -> low, low-> high)
        mReportSyeTrickplayNumImageQualityFlipToPmet = newBooleanConfigValue("playback_reportSyeTrickplayNumImageQualityFlipToPmet", true);

        // Average image width as we scrub
        mReportSyeTrickplayAvgImageWidthToPmet = newBooleanConfigValue("playback_reportSyeTrickplayAvgImageWidthToPmet", true);

        // Time spent in trickplay
        mReportTrickplayScrubbingDurationToPmet = newBooleanConfigValue("playback_reportTrickplayScrubbingDurationToPmet", true);

        // Time between trickplay start and first seek
        mReportTrickplayTimeToFirstSeekToPmet = newBooleanConfigValue("playback_reportTrickplayTimeToFirstSeekToPmet", true);

        // Playback position change while in trickplay
        mReportTrickplayPlaybackPositionChangeToPmet = newBooleanConfigValue("playback_reportTrickplayPlaybackPositionChangeToPmet", true);
    }

    /**
     * The singleton holder.
     */
    public static final class SingletonHolder {
        /**
         * The singleton instance.
         */
        public static final TrickplayEventReporterConfig INSTANCE = new TrickplayEventReporterConfig();

        /**
         * Do not instantiate me.
         */
        private SingletonHolder() { }
    }
}
