/*
 * Gathers the inputs for a playback URLs request and turns them into the POST body and
 * query-string maps that the AdditionalParams interface exposes. The short constructor pulls its
 * configs and ad settings from singletons and then delegates to the full constructor. The full
 * constructor null-checks most arguments, caches several config booleans once, and builds an
 * immutable POST body map that holds only the playback token. getQueryStringParams builds a fresh
 * HashMap on every call from the stored fields, live config values, capability checks on the
 * support evaluator, Android build fields and possibly weblab triggers, so two calls can return
 * different maps.
 */
package com.amazon.avod.media.service;

import android.os.Build;

import com.amazon.avod.content.config.AuxiliaryCardsConfig;
import com.amazon.avod.content.urlvending.EPrivacyConsentData;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.PlaybackWeblabs;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.identity.IdentityShim;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.mobileads.AdvertisingIdCollector;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playbackresource.PlaybackResourceConfig;
import com.amazon.avod.prs.AdditionalParams;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Additional parameters required to obtain PlaybackUrls successfully.
 */
public class PlaybackUrlsInformation implements AdditionalParams {

    /**
     * Read on every getQueryStringParams call, so changes to its values show up in later query
     * maps without building a new instance.
     */
    public final AVODServiceConfig mAVODServiceConfig;
    public final PlaybackResourceConfig mPlaybackResourceConfig;
    public final QoSConfig mQoSConfig;
    public final String mTitleId;
    public final Optional<String> mAudioTrackId;
    public final ConsumptionType mConsumptionType;
    @Nonnull
    public final ContentType mContentType;
    @Nonnull
    
    public final Optional<String> mUserWatchSessionId;
    public final Optional<String> mVersion;
    public final AdvertisingIdCollector mAdvertisingIdCollector;
    public final PlaybackEventReporter mPlaybackEventReporter;
    @Nullable
    public final String mPlaybackToken;
    public final RendererSchemeType mRendererSchemeType;
    @Nonnull
    public final EPrivacyConsentData mEPrivacyConsent;
    /**
     * Joins lists with commas and writes null elements as empty strings, so a list of a, null, b
     * becomes "a,,b".
     */
    public final Joiner mJoiner = Joiner.on(",").useForNull("");
    /**
     * When true, DASH overrides are requested even if config blacklists would refuse them, and the
     * empty-bitrate check that would otherwise drop the DASH parameters is skipped.
     */
    public final boolean mForceDash;
    /**
     * Answers every device capability question (HD, UHD, HDR, codecs, bitrates, multi-key) for the
     * stored renderer scheme type.
     */
    public final PlaybackSupportEvaluator mPlaybackSupportEvaluator;

    public final MediaSystem mMediaSystem;
    /**
     * These append flags are read from config once in the constructor, so config changes after
     * construction do not affect this instance, unlike the config values read live in
     * getQueryStringParams.
     */
    public final boolean mShouldAppendPlayerVersionParams;
    public final MediaSystemSharedDependencies mMediaSystemSharedDependencies;
    public final boolean mShouldAppendManufacturerInfo;
    public final boolean mShouldAppendModelInfo;
    public final boolean mShouldAppendChipsetInfo;
    public final boolean mShouldAppendOSVersionInfo;

    /**
     * True if this request is for a license refresh, false otherwise.
     */
    public final boolean mIsLicenseRefresh;

    /**
     * True if DASH-related GET parameters should be added to the request, false otherwise.
     *
     *<p>
     * Setting this parameter to false will omit {@code deviceDrmOverride=CENC},
     * {@code deviceStreamingTechnologyOverride=DASH}, and
     * {@code deviceBitrateAdaptationsOverride}.
     */
    public final boolean mShouldAddDashOverrides;

    /**
     * POST body parameters of the PlaybackUrls request
     */
    public Map<String, String> mPostBodyParamsMap;

    /**
     * SSAI enabled flag for streaming
     */
    public final boolean mIsSSAIEnabledForStreaming;

    /**
     * SSAI enabled flag for downloads
     */
    public final boolean mIsSSAIEnabledForDownloads;

    /**
     * Setting this parameter override the deviceAdInsertionType
     */
    public final String mDeviceAdInsertionTypeOverride;

    /**
     * VAST manifest timeline type
     */
    public final String mVASTManifestTimelineType;

    /**
     * Whether time-based cue points are to be stripped from manifest for child role
     */
    public final boolean mShouldSuppressCuepointsForChildRole;

    /**
     * Consulted only to ask whether the current identity is a child, which can suppress all
     * ad-insertion parameters.
     */
    public final IdentityShim mIdentity;

    /**
     * Whether the current playback experience is ad-supported
     */
    public final boolean mShowAds;

    /**
     * Instance of Auxiliary Cards Config.
     */
    public final AuxiliaryCardsConfig mAuxiliaryCardsConfig;

    /**
     * Uses the shared MediaSystem, dependencies and configs, reads the SSAI and ad settings from
     * AdsConfig at construction time, and fixes license refresh to false and DASH overrides to
     * true.
     */
    public PlaybackUrlsInformation(@Nonnull final String titleId,
            @Nonnull final Optional<String> audioTrackId,
            @Nonnull final ConsumptionType consumptionType,
            @Nonnull final ContentType contentType,
            @Nonnull final Optional<String> userWatchSessionId,
            @Nonnull final Optional<String> version,
            @Nullable final AdvertisingIdCollector advertisingIdCollector,
            @Nullable final PlaybackEventReporter eventReporter,
            final boolean forceDash,
            @Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator,
            @Nonnull final RendererSchemeType rendererSchemeType,
            @Nonnull final String playbackToken,
            final boolean showAds,
            @Nonnull final EPrivacyConsentData ePrivacyConsent) {
        // The arguments must match the full constructor's order, which differs from this one:
        // ePrivacyConsent comes before the boolean flags, and showAds moves near the end.
        this(MediaSystem.Holder.sInstance,
                MediaSystemSharedDependencies.SingletonHolder.sInstance,
                AVODServiceConfig.SingletonHolder.INSTANCE,
                PlaybackResourceConfig.SingletonHolder.INSTANCE,
                QoSConfig.INSTANCE,
                titleId,
                audioTrackId,
                consumptionType,
                contentType,
                userWatchSessionId,
                version,
                advertisingIdCollector,
                eventReporter,
                forceDash,
                playbackSupportEvaluator,
                rendererSchemeType,
                playbackToken,
                ePrivacyConsent,
                /* is license refresh */ false, /* add dash overrides */    true,
                AdsConfig.getInstance().isSSAIEnabled(),
                AdsConfig.getInstance().isSSAIEnabledForDownloads(),
                AdsConfig.getInstance().mDeviceAdInsertionTypeOverride.getValue(),
                AdsConfig.getInstance().mVASTManifestTimelineType.getValue(),
                AdsConfig.getInstance().shouldSuppressCuepointsForChildRole(),
                MediaSystemSharedDependencies.SingletonHolder.sInstance.getIdentityShim(),
                /* show ads */                 showAds,
                AuxiliaryCardsConfig.getInstance());
    }

    /**
     * Takes every dependency explicitly instead of reading singletons, and lets callers choose the
     * license-refresh and DASH-override flags.
     */
    public PlaybackUrlsInformation(@Nonnull final MediaSystem mediaSystem,
            @Nonnull final MediaSystemSharedDependencies mediaSystemSharedDependencies,
            @Nonnull final AVODServiceConfig avodServiceConfig,
            @Nonnull final PlaybackResourceConfig playbackResourceConfig,
            @Nonnull final QoSConfig qoSConfig,
            @Nonnull final String titleId,
            @Nonnull final Optional<String> audioTrackId,
            @Nonnull final ConsumptionType consumptionType,
            @Nonnull final ContentType contentType,
            @Nonnull final Optional<String> userWatchSessionId,
            @Nonnull final Optional<String> version,
            @Nullable final AdvertisingIdCollector advertisingIdCollector,
            @Nullable final PlaybackEventReporter eventReporter,
            final boolean forceDash,
            @Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator,
            @Nonnull final RendererSchemeType rendererSchemeType,
            @Nonnull final String playbackToken,
            @Nonnull final EPrivacyConsentData ePrivacyConsent,
            final boolean isLicenseRefresh,
            final boolean shouldAddDashOverrides,
            final boolean isSSAIEnabledForStreaming,
            final boolean isSSAIEnabledForDownloads,
            @Nonnull final String deviceAdInsertionTypeOverride,
            @Nonnull final String vastManifestTimelineType,
            final boolean shouldSuppressCuepointsForChildRole,
            @Nonnull final IdentityShim identity,
            final boolean showAds,
            @Nonnull final AuxiliaryCardsConfig auxiliaryCardsConfig) {
        // These four are checked first because the caching block below dereferences
        // mPlaybackResourceConfig; moving that block above the check would lose the named
        // null-check message.
        mMediaSystem = Preconditions.checkNotNull(mediaSystem, "mediaSystem");
        mMediaSystemSharedDependencies = Preconditions.checkNotNull(mediaSystemSharedDependencies, "mediaSystemSharedDependencies");
        mAVODServiceConfig = Preconditions.checkNotNull(avodServiceConfig, "avodServiceConfig");
        mPlaybackResourceConfig = Preconditions.checkNotNull(playbackResourceConfig, "playbackResourceConfig");

        // Cache the boolean config values
        this.mShouldAppendPlayerVersionParams = mPlaybackResourceConfig.mShouldAppendPlayerVersionParams.getValue().booleanValue();
        this.mShouldAppendManufacturerInfo =  mPlaybackResourceConfig.mShouldAppendManufacturerInfo.getValue().booleanValue();
        this.mShouldAppendModelInfo = mPlaybackResourceConfig.mShouldAppendModelInfo.getValue().booleanValue();
        this.mShouldAppendChipsetInfo = mPlaybackResourceConfig.mShouldAppendChipsetInfo.getValue().booleanValue();
        this.mShouldAppendOSVersionInfo = mPlaybackResourceConfig.mShouldAppendOSVersionInfo.getValue().booleanValue();
        
        mQoSConfig = Preconditions.checkNotNull(qoSConfig, "qoSConfig");
        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        mAudioTrackId = Preconditions.checkNotNull(audioTrackId, "audioTrackId");
        mConsumptionType = Preconditions.checkNotNull(consumptionType, "consumptionType");
        mContentType = Preconditions.checkNotNull(contentType, "contentType");
        mUserWatchSessionId = Preconditions.checkNotNull(userWatchSessionId, "userWatchSessionId");
        mVersion = Preconditions.checkNotNull(version, "version");
        // The ad ID collector and event reporter may be null; getQueryStringParams checks each one
        // before using it.
        mAdvertisingIdCollector = advertisingIdCollector;
        mPlaybackEventReporter = eventReporter;
        mForceDash = forceDash;
        mPlaybackSupportEvaluator = Preconditions.checkNotNull(playbackSupportEvaluator, "playbackSupportEvaluator");
        // The renderer scheme type and the playback token are stored without a null check; a null
        // or empty token only leaves the POST body map empty.
        mRendererSchemeType = rendererSchemeType;
        mPlaybackToken = playbackToken;
        mEPrivacyConsent = Preconditions.checkNotNull(ePrivacyConsent, "ePrivacyConsent");
        mIsLicenseRefresh = isLicenseRefresh;
        mShouldAddDashOverrides = shouldAddDashOverrides;

        final ImmutableMap.Builder<String, String> postBodyMapBuilder = new ImmutableMap.Builder<>();

        // Using isNullOrEmpty here and in hasPostBodyParams keeps the two consistent, so an empty
        // token never yields a map entry while the method reports params present.
        if (!Strings.isNullOrEmpty(mPlaybackToken)) {
            postBodyMapBuilder.put("playbackToken", mPlaybackToken);
        }

        // The built map is immutable, but the field itself is public and not final, so it can be
        // replaced after construction.
        mPostBodyParamsMap = postBodyMapBuilder.build();
        mIsSSAIEnabledForStreaming = isSSAIEnabledForStreaming;
        mIsSSAIEnabledForDownloads = isSSAIEnabledForDownloads;
        mDeviceAdInsertionTypeOverride = deviceAdInsertionTypeOverride;
        // vastManifestTimelineType is null-checked while deviceAdInsertionTypeOverride is not,
        // though both are put into the query map when ads apply.
        mVASTManifestTimelineType = Preconditions.checkNotNull(vastManifestTimelineType, "vastManifestTimelineType");
        mShouldSuppressCuepointsForChildRole = shouldSuppressCuepointsForChildRole;
        mIdentity = Preconditions.checkNotNull(identity, "identityShim");
        mShowAds = showAds;
        mAuxiliaryCardsConfig = Preconditions.checkNotNull(auxiliaryCardsConfig, "auxiliaryCardsConfig");
    }

    /**
     * Returns true exactly when the constructor put the token into mPostBodyParamsMap.
     */
    @Override
    public boolean hasPostBodyParams() {
        //Since we only support playbackToken as a post param, we just need to check if that is present
        return !Strings.isNullOrEmpty(mPlaybackToken);
    }

    @Override
    public Map<String, String> getPostBodyParams() {
        // Returns the same immutable map on every call, so callers cannot add entries to it.
        return mPostBodyParamsMap;
    }

    @Override
    public boolean hasQueryStringParams() {
        // Always true, because getQueryStringParams adds entries such as
        // deviceVideoQualityOverride, languageFeature and deviceProtocolOverride on every path.
        return true;
    }

    @Override
    public Map<String, String> getQueryStringParams() {
        // A new mutable map is built per call, and config values are read at call time, so each
        // call reflects the current config and weblab state.
        final Map<String, String> paramMap = new HashMap<>();

        if (mAVODServiceConfig.mShouldPassAppIdentificationParameterInPlaybackUrlCalls.getValue().booleanValue()) {
            // The app package name is sent only while the service config flag is on.
            paramMap.put("deviceApplicationName", mMediaSystemSharedDependencies.getDeviceIdentity().getAppPackageName());
        }

        // Only add the player version params for the SDK player when the player version is known
        final boolean shouldAddPlayerVersionParams =
                (mShouldAppendPlayerVersionParams &&
                mMediaSystemSharedDependencies.isSDKPlayer() &&
                mMediaSystem.mPlayerSdkVersion != null);

        // Both keys are added together; playerType may still be null even when playerVersion is
        // known.
        if (shouldAddPlayerVersionParams) {
            paramMap.put("playerVersion", mMediaSystem.mPlayerSdkVersion);
            paramMap.put("playerType", mMediaSystem.mPlayerName);
        }

        final boolean isSSAIEnabled;

        // Picks the SSAI flag that matches the consumption type; any other type logs and disables
        // SSAI instead of throwing, unlike the DASH switch further down.
        switch (mConsumptionType) {
            case Streaming:
                isSSAIEnabled = mIsSSAIEnabledForStreaming;
                break;
            case Download:
                isSSAIEnabled = mIsSSAIEnabledForDownloads;
                break;
            default:
                isSSAIEnabled = false;
                DLog.logf("Invalid consumption type: %s",
                        mConsumptionType.name());
                break;
        }

        // Ad parameters need SSAI for this consumption type and an ad-supported session, and must
        // not be suppressed for a child: with suppression on and a child identity, nothing is
        // added even when SSAI is enabled.
        if (isSSAIEnabled && !(mShouldSuppressCuepointsForChildRole && mIdentity.isChild())
                && mShowAds) {
            paramMap.put("deviceAdInsertionTypeOverride", mDeviceAdInsertionTypeOverride);
            paramMap.put("vastTimelineType", mVASTManifestTimelineType);
            // The config override wins; the card-stitching weblab is consulted only when the
            // override is off and the weblab gate in config is on.
            boolean isAuxiliaryCardsOverrideEnabled = mAuxiliaryCardsConfig.mShouldRequestAuxiliaryCards.getValue().booleanValue();
            // Otherwise the card stitching weblab may enable auxiliary cards
            if (!isAuxiliaryCardsOverrideEnabled
                    && mAuxiliaryCardsConfig.mIsAuxiliaryCardStitchingEnabledByWebLab.getValue().booleanValue()) {
                final MobileWeblab cardStitchingWeblab =
                        PlaybackWeblabs.PLAYBACK_WEBLABS_MAP.get("AIVPLAYERS_CARD_STITCHING_485922");
                // A weblab missing from the map leaves auxiliary cards off.
                if (cardStitchingWeblab != null) {
                    // The weblab is triggered before its treatment is read, and only treatment T1
                    // turns auxiliary cards on; any other treatment leaves them off.
                    cardStitchingWeblab.trigger();
                    isAuxiliaryCardsOverrideEnabled = cardStitchingWeblab.getCurrentTreatment().equals(WeblabTreatment.T1);
                }
            }
            if (isAuxiliaryCardsOverrideEnabled) {
                paramMap.put("vodStreamSupportOverride", "Auxiliary");
            }

            // The multi-period stitch type is requested independently of the auxiliary-card
            // decision, but only inside the ad branch.
            if (mAuxiliaryCardsConfig.mShouldRequestMultiPeriodStitchType.getValue().booleanValue()) {
                paramMap.put("ssaiStitchType", "MultiPeriod");
            }
        }

        /*
         * The deviceVideoQualityOverride parameter indicates the video hardware capabilities.
         * If the device does not support HD, then set the parameter with the value 'SD'.
         */
        paramMap.put(
                "deviceVideoQualityOverride",
                PlaybackResourceServiceConstants.VideoQuality.SD.toString());
        // SD is written first and each later supported tier overwrites it, so the last write wins:
        // HD supported and UHD not gives "HD", and UHD supported gives "UHD" whatever the HD
        // answer.
        if (mPlaybackSupportEvaluator.isHdSupported(mRendererSchemeType)) {
            paramMap.put(
                    "deviceVideoQualityOverride",
                    PlaybackResourceServiceConstants.VideoQuality.HD.toString());
        }

        /*
         * If the device supports UHD content, set override to UHD.
         */
        if (mPlaybackSupportEvaluator.isUhdSupported(mRendererSchemeType)) {
            paramMap.put(
                    "deviceVideoQualityOverride",
                    PlaybackResourceServiceConstants.VideoQuality.UHD.toString());
        }

        /*
         * Video frame rate override for HFR.
         */
        if (mAVODServiceConfig.isVideoFrameRateOverrideEnabled() &&
                (mPlaybackSupportEvaluator.isUhdSupported(mRendererSchemeType) ||
                        mPlaybackSupportEvaluator.isHdrSupported(mRendererSchemeType) ||
                        mPlaybackSupportEvaluator.isHdSupported(mRendererSchemeType))) {
            // The high frame rate is requested only when the config allows it and the device
            // supports at least one of UHD, HDR or HD; an SD-only device never gets it.
            paramMap.put("deviceFrameRateOverride",
                    PlaybackResourceServiceConstants.VideoFrameRate.High.toString());
        }

        // When no collector was supplied, neither advertisingID nor optOutAdTracking is sent.
        if (mAdvertisingIdCollector != null) {
            final long timeoutMs = mAVODServiceConfig.getAdvertisingIdCollectorTimeoutInMillis();
            final boolean allowCachedValue = mAVODServiceConfig.isAdvertisingIdCollectorUseStaleData();
            // The config supplies both the timeout for the lookup and whether a cached value may
            // be returned.
            final AdvertisingIdCollector.AdvertisingInfo advertisingInfo = mAdvertisingIdCollector.get(timeoutMs, allowCachedValue);

            // A null ad ID is sent as an empty string rather than left out, so the key is present
            // whenever a collector exists.
            paramMap.put("advertisingID", Strings.nullToEmpty(advertisingInfo.mAdId));
            paramMap.put("optOutAdTracking", String.valueOf(advertisingInfo.mIsOptOut));
        }

        // If HDR is supported, send in HDR formats, otherwise just send in None.
        // Supported types are joined into a comma-separated list.
        //
        // HDR is requested for streaming and license refreshes, and for downloads only when allowed by config
        ImmutableList<PlaybackResourceServiceConstants.HdrFormat> hdrFormatList;
        // Streaming and license refreshes request the device's HDR formats; a download does so
        // only when the config allows HDR downloads. A download with that flag off, or any device
        // without HDR, sends just None.
        if (mPlaybackSupportEvaluator.isHdrSupported(mRendererSchemeType) &&
                (mConsumptionType == ConsumptionType.Streaming || mIsLicenseRefresh
                        || mAVODServiceConfig.mAllowHdrDownloads.getValue().booleanValue())) {
            hdrFormatList = mPlaybackSupportEvaluator.getSupportedHdrFormats(mRendererSchemeType);
        } else {
            hdrFormatList = ImmutableList.of(PlaybackResourceServiceConstants.HdrFormat.None);
        }

        mJoiner.join(hdrFormatList);
        // With two supported formats, the value is their names separated by one comma; in the
        // fallback case it is the single name None.
        paramMap.put("deviceHdrFormatsOverride",
                mJoiner.join(hdrFormatList));

        // The codec list is joined the same way, and the key is added on every call.
        paramMap.put(
                "deviceVideoCodecOverride",
                mJoiner.join(mPlaybackSupportEvaluator.getDeviceVideoCodecOverride(mRendererSchemeType)));

        // The live manifest type is sent for all content, not only live content.
        paramMap.put("liveManifestType", mAVODServiceConfig.mLiveManifestCapabilities.getValue());

        if (mPlaybackResourceConfig.mUseDAILiveManifestCapabilities.getValue().booleanValue()) {
            paramMap.put("daiLiveManifestType", mPlaybackResourceConfig.mDAILiveManifestCapabilities.getValue());
        }

        if (mAVODServiceConfig.mSupportsEmbeddedTrickplay.getValue().booleanValue()) {
            paramMap.put("supportsEmbeddedTrickplay", Boolean.toString(true));
        }

        // Evaluate the weblab for DAI embedded trickplay
        MobileWeblab weblab;
        // Stays false unless the config gate is on and the weblab exists in the map.
        boolean isDAITrickplayEnabledByWeblab = false;
        if (mAVODServiceConfig.mIsDAITrickplayWeblabEnabled.getValue().booleanValue()) {
            weblab = PlaybackWeblabs.PLAYBACK_WEBLABS_MAP.get("DAI_TRICKPLAY_389914");
            if (weblab != null) {
                weblab.trigger();
                // Any treatment other than C enables DAI trickplay, which is looser than the
                // card-stitching check that requires T1.
                if (weblab.getCurrentTreatment() != WeblabTreatment.C) {
                    isDAITrickplayEnabledByWeblab = true;
                }
            }
        }

        // Enable DAI trickplay if the config is true or it is enabled via Weblab
        if (isDAITrickplayEnabledByWeblab || mAVODServiceConfig.mSupportsDAIEmbeddedTrickplay.getValue().booleanValue()) {
            // Either the weblab or the plain config flag is enough to send this parameter.
            paramMap.put("daiSupportsEmbeddedTrickplay", Boolean.toString(true));
        }

        // When false, none of deviceStreamingTechnologyOverride, deviceDrmOverride or
        // deviceBitrateAdaptationsOverride is added; license refreshes built through the full
        // constructor can choose this.
        if (mShouldAddDashOverrides) {
            // DASH is requested when forced, or when the service config allows it for this content
            boolean shouldOverrideToDash;
            // Forced DASH and live content skip the smooth override and both blacklists entirely.
            if (mForceDash || ContentType.isLive(mContentType)) {
                shouldOverrideToDash = true;
            } else if (mAVODServiceConfig.mIsSmoothOverrideEnabled.getValue().booleanValue()
                    || mAVODServiceConfig.mHardwareBlackList.getValue().contains(mAVODServiceConfig.mHardware)
                    || mAVODServiceConfig.mDashManufacturerDeviceModelBlackList.getValue()
                            .contains(mAVODServiceConfig.mManufacturerDeviceModel)) {
                // Any one of the smooth override, the hardware blacklist or the manufacturer-model
                // blacklist stops DASH for non-live, non-forced content.
                shouldOverrideToDash = false;
            } else {
                switch (mConsumptionType) {
                    case Streaming:
                        shouldOverrideToDash = mAVODServiceConfig.mIsDashStreamingOverrideEnabled.isAvailableForDevice();
                        break;
                    case Download:
                        shouldOverrideToDash = mAVODServiceConfig.mIsDashDownloadOverrideEnabled.isAvailableForDevice();
                        break;
                    default:
                        // Unlike the SSAI switch, an unknown consumption type throws here, but
                        // only when the checks above did not already decide the outcome.
                        throw new IllegalArgumentException("Unrecognized ConsumptionType " + mConsumptionType);
                }
            }

            if (shouldOverrideToDash) {
                List<String> bitrates = mPlaybackSupportEvaluator.getDeviceBitrateAdaptationsOverride(mRendererSchemeType);

                // For non-forced, non-live content with no bitrate adaptations, no DASH parameters
                // are sent, and the bad config is logged and reported when a reporter exists.
                // Forced or live content with an empty list still gets DASH and CENC, just without
                // a bitrate entry.
                if (!mForceDash && !ContentType.isLive(mContentType) && bitrates.isEmpty()) {
                    String dashErrorEventDetails = "Requesting DASH without specifying a bitrate adaptation.";
                    String dashErrorEventAdditionalInfo = String.format(Locale.US, "ConfigVersion: %s.",
                            mQoSConfig.getReportingConfigVersion());

                    DLog.logf("Looks like we have some bad server configs - %s", dashErrorEventDetails);

                    if (mPlaybackEventReporter != null) {
                        mPlaybackEventReporter.reportError("BadStreamingOverrides", dashErrorEventDetails,
                                dashErrorEventAdditionalInfo, mTitleId, false);
                    }
                } else {
                    paramMap.put("deviceStreamingTechnologyOverride", "DASH");
                    paramMap.put("deviceDrmOverride", "CENC");
                    if (!bitrates.isEmpty()) {
                        // Bitrates are comma-joined, so a list of 1, 2 becomes "1,2".
                        paramMap.put("deviceBitrateAdaptationsOverride", mJoiner.join(bitrates));
                    }
                }
            }
        }

        // Each optional value is sent only when present; an absent value leaves its key out of the
        // map.
        if (mAudioTrackId.isPresent()) {
            paramMap.put("audioTrackId", mAudioTrackId.get());
        }

        if (mUserWatchSessionId.isPresent()) {
            paramMap.put("userWatchSessionId", mUserWatchSessionId.get());
        }

        if (mVersion.isPresent()) {
            paramMap.put("version", mVersion.get());
        }

        // Adds the language feature parameter.
        paramMap.put("languageFeature",
                "MLFv2");

        // Some Android devices can support dual key decryption. If so, we let PRS know the device is capable of handling it
        if (mPlaybackSupportEvaluator.isMultiKeyDecryptionSupported(mRendererSchemeType, mContentType)) {
            // Added only when the evaluator reports multi-key support for this renderer scheme and
            // content type.
            paramMap.put("supportedDRMKeyScheme",
                    "DUAL_KEY");
        }

        if (mShouldAppendManufacturerInfo) {
            // The build fields are added only when the flags cached at construction allow them.
            paramMap.put("manufacturer", Build.MANUFACTURER);
        }

        if (mShouldAppendModelInfo) {
            paramMap.put("deviceModel", Build.MODEL);
        }

        if (mShouldAppendChipsetInfo) {
            paramMap.put("deviceChipset", Build.BOARD);
        }

        if (mShouldAppendOSVersionInfo) {
            // The full build fingerprint is sent under this key, not just the release number.
            paramMap.put("operatingSystemVersion", Build.FINGERPRINT);
        }

        // Request the https protocol
        paramMap.put(
                "deviceProtocolOverride",
                "Https");

        // When this config is on, all three GDPR keys are always sent, even when GDPR is not
        // enabled for the user.
        if (mPlaybackResourceConfig.mShouldAppendGDPRCookieConsent.getValue().booleanValue()) {
            paramMap.put("gdprEnabled", Boolean.toString(mEPrivacyConsent.mIsGDPREnabled));

            // A null or empty consent string is sent as the literal text "null" rather than being
            // omitted, and the AVL value below is handled the same way.
            final String gvl = Strings.isNullOrEmpty(mEPrivacyConsent.mEPrivacyConsentGVL)
                    ? "null" : mEPrivacyConsent.mEPrivacyConsentGVL;

            final String avl = Strings.isNullOrEmpty(mEPrivacyConsent.mEPrivacyConsentAVL)
                    ? "null" : mEPrivacyConsent.mEPrivacyConsentAVL;

            paramMap.put("gdprConsentGvl", gvl);
            paramMap.put("gdprConsentAvl", avl);

        }

        // The caller receives the mutable map built during this call.
        return paramMap;
    }
}
