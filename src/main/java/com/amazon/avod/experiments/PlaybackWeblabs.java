/*
 * Declares the fixed set of playback experiments, a lookup of the same weblabs by name, and a map
 * from weblab name to a short label used for QoS tagging. Every entry is a MobileWeblab built with
 * the one-argument constructor. Each therefore defaults to treatment C, caches its first result
 * for the life of the app, and reads through the shared WeblabClientProxyProvider instance.
 * Building these entries during class initialization fetches nothing; a treatment is resolved only
 * when a caller asks a weblab for its result. The QoS map is keyed by plain strings and is not
 * checked against the weblab set.
 */
package com.amazon.avod.experiments;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

/**
 * MobileWeblabs used by playback.
 */
public class PlaybackWeblabs {

    /**
     * Built when the class is first initialized, possibly before any proxy is set. That works
     * because MobileWeblab checks the init latch only when a result is requested. MobileWeblab
     * does not override equals, so ImmutableSet compares entries by identity and would keep two
     * weblabs with the same name; the name index below is what rejects such a repeat.
     */
    public static final ImmutableSet<MobileWeblab> PLAYBACK_WEBLABS = ImmutableSet.of(
            new MobileWeblab("AV_ANDROID_ALOYSIUS_287513"),
            new MobileWeblab("AIVPLAYERS_3P_AVIATOR_HFR_223619"),
            new MobileWeblab("AIVPLAYERS_243004"),
            new MobileWeblab("AIVPLAYERS_LIVE_SLIDING_WINDOW_POLICY_245364"),
            new MobileWeblab("AIVPLAYERS_250630"),
            new MobileWeblab("AIVPLAYERS_HEURISTICS_CALLBACKS_CHANGE_255240"),
            new MobileWeblab("AIVPLAYERS_SINGLE_INSTANCE_272360"),
            new MobileWeblab("AIVPLAYERS_ANDROID_VIDEO_PLAYER_V2_276692"),
            new MobileWeblab("AIVPLAYERS_290492"),
            new MobileWeblab("AIVPLAYERS_OK_HTTP_FOR_DOWNLOAD_SERVICE_320669"),
            new MobileWeblab("ATVANDROID_COMBINED_RESOURCE_CALL_FOR_DOWNLOADS_322985"),
            new MobileWeblab("AIVPLAYERS_SSAI_SINGLE_PERIOD_DOWNLOADS_380281"),
            new MobileWeblab("AIVPLAYERS_SSAI_MULTI_PERIOD_MANIFEST_352930"),
            new MobileWeblab("GESTURE_SEEKING_334404"),
            new MobileWeblab("AIVPLAYERS_334646"),
            new MobileWeblab("SSAI_UPLOAD_AD_MANIFEST_TO_S3_343261"),
            new MobileWeblab("AIVPLAYERS_ROWC_406241"),
            new MobileWeblab("AIVPLAYERS_PV_ON_ROTHKO_VOD_384587"),
            new MobileWeblab("AIVPLAYERS_PV_ON_ROTHKO_LIVE_384629"),
            new MobileWeblab("DAI_TRICKPLAY_389914"),
            new MobileWeblab("AIVPLAYERS_MOBILE_MIRO_CAROUSEL_421412"),
            new MobileWeblab("AIVPLAYERS_FIRETV_MIRO_CAROUSEL_421414"),
            new MobileWeblab("AIVPLAYERS_FIRETV_ATMOS_DETECTION_421724"),
            new MobileWeblab("AIVPLAYERS_UPSCALER_484213"),
            new MobileWeblab("AIVPLAYERS_424771"),
            new MobileWeblab("PV_SONAR_ANDROID_CLIENT_SDK_M1_436885"),
            new MobileWeblab("PV_VOICE_FTV_MIRO_CAROUSEL_VOICE_444051"),
            new MobileWeblab("PV_VOICE_FTV_KENOBI_LITE_DISCOVERY_444053"),
            new MobileWeblab("PV_VOICE_FTV_ADDITIONAL_LMP_REPORTING_LAUNCH_WEBLAB_449894"),
            new MobileWeblab("DAI_TRICKPLAY_PRSV2_462501"),
            new MobileWeblab("ATVANDROID_RAPID_RECAP_LAUNCH_439464"),
            new MobileWeblab("AIVPLAYERS_444716"),
            new MobileWeblab("AIVPLAYERS_ANDROID_DEPRECATE_BACKGROUND_PREPARE_482971"),
            new MobileWeblab("AIVPLAYERS_CARD_STITCHING_485922"),
            new MobileWeblab("AIVPLAYERS_SHOULD_REQUEST_LIVE_URLS_IN_CLIENT_PRS_CALL_492544")
    );

    /**
     * Must stay declared after PLAYBACK_WEBLABS, because static fields initialize in text order
     * and the set would otherwise still be null here. Maps.uniqueIndex keeps the set's iteration
     * order and throws IllegalArgumentException on a repeated name. Adding a second weblab named
     * DAI_TRICKPLAY_389914, for example, would fail class initialization rather than silently drop
     * one entry.
     */
    public static final ImmutableMap<String, MobileWeblab> PLAYBACK_WEBLABS_MAP =
            Maps.uniqueIndex(PLAYBACK_WEBLABS, new Function<MobileWeblab, String>() {
                // Each weblab is keyed by its own name, so looking up the exact string passed to
                // its constructor returns that instance.
                @Override
                public String apply(final MobileWeblab weblab) {
                    // Never null, since the MobileWeblab constructor rejects a null name;
                    // uniqueIndex would otherwise throw on a null key.
                    return weblab.mName;
                }
            });

    /**
     * Maps weblab names to the feature names used to tag them for QoS.
     */
    public static final ImmutableMap<String, String> PLAYBACK_WEBLAB_TO_FEATURE_NAME_MAP_FOR_QOS_TAGGING =
            ImmutableMap.<String, String>builder()
                    .put("AIVPLAYERS_243004", "PManifestBuffer")
                    .put("AIVPLAYERS_LIVE_SLIDING_WINDOW_POLICY_245364", "LiveWindow")
                    .put("AIVPLAYERS_HEURISTICS_CALLBACKS_CHANGE_255240", "HeurCallback")
                    .put("AIVPLAYERS_250630", "PManifestFatal")
                    .put("AIVPLAYERS_SINGLE_INSTANCE_272360", "SingleInstance")
                    .put("AIVPLAYERS_ANDROID_VIDEO_PLAYER_V2_276692", "ExoForAds")
                    .put("AIVPLAYERS_290492", "contentDes")
                    .put("AIVPLAYERS_OK_HTTP_FOR_DOWNLOAD_SERVICE_320669", "OkHttpDlS")
                    .put("ATVANDROID_COMBINED_RESOURCE_CALL_FOR_DOWNLOADS_322985", "SSAICombinedCallDownloads")
                    .put("AIVPLAYERS_SSAI_SINGLE_PERIOD_DOWNLOADS_380281", "SSAISinglePeriodDownloadsFeature")
                    .put("AIVPLAYERS_SSAI_MULTI_PERIOD_MANIFEST_352930", "SegmentListManifestSupport")
                    .put("AIVPLAYERS_327614", "HeapExperiment")
                    .put("GESTURE_SEEKING_334404", "Gestureseeking")
                    .put("AIVPLAYERS_334646", "RatingBadge")
                    .put("AIVPLAYERS_ROWC_406241", "PlayerSdkCaching")
                    .put("AIVPLAYERS_PV_ON_ROTHKO_VOD_384587", "RothkoVOD")
                    .put("AIVPLAYERS_PV_ON_ROTHKO_LIVE_384629", "RothkoLive")
                    .put("DAI_TRICKPLAY_389914", "DAITrickplay")
                    .put("AIVPLAYERS_MOBILE_MIRO_CAROUSEL_421412", "MobileMiroCarousel")
                    .put("AIVPLAYERS_FIRETV_MIRO_CAROUSEL_421414", "FireTvMiroCarousel")
                    .put("AIVPLAYERS_FIRETV_ATMOS_DETECTION_421724", "FireTvAtmosDetection")
                    .put("AIVPLAYERS_UPSCALER_484213", "Upscaler")
                    .put("AIVPLAYERS_424771", "MediaCodecMediaDRMOverride")
                    .put("PV_SONAR_ANDROID_CLIENT_SDK_M1_436885", "SonarSDKM1")
                    .put("AIVPLAYERS_444716", "RapidRecapOnFTV")
                    .put("ATVANDROID_RAPID_RECAP_LAUNCH_439464", "RapidRecapOn3P")
                    .put("AIVPLAYERS_CARD_STITCHING_485922", "CardStitching")
                    .put("PV_VOICE_FTV_KENOBI_LITE_DISCOVERY_444053", "VoiceControlDiscovery")
                    .put("PV_VOICE_FTV_MIRO_CAROUSEL_VOICE_444051", "VoiceControlMiro")
                    .put("PV_VOICE_FTV_ADDITIONAL_LMP_REPORTING_LAUNCH_WEBLAB_449894", "AdditionalLMPReporting")
                    .put("DAI_TRICKPLAY_PRSV2_462501", "DAITrickplayPRSv2")
                    .put("AIVPLAYERS_ANDROID_DEPRECATE_BACKGROUND_PREPARE_482971", "DeprecateBackgroundPrepare")
                    .put("AIVPLAYERS_SHOULD_REQUEST_LIVE_URLS_IN_CLIENT_PRS_CALL_492544", "CombinePRSv2ClientCall")
                    .build();
}
