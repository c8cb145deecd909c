/*
 * Assembles the parameters for a live playback URLs request. Construction resolves a renderer
 * scheme and a playback support evaluator, either given directly or taken from
 * PlayerResourcesExternalParamHolder after it initializes. It wraps them with the content type,
 * title id and DAI flag in a PlaybackUrlsCommonParams. Each create() reads advertising info anew
 * and checks the cookie-consent config switch to decide whether consent data is sent. It then
 * gathers device, cap video definition, language feature and playback settings into an immutable
 * LivePlaybackUrlsParams, whose JsonProperty getters name the serialized keys.
 */
package com.amazon.avod.media.service.prsv2;

import com.amazon.atvplaybackresource.PlaybackSettings;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.PlaybackResourcesV2Config;
import com.amazon.avod.content.urlvending.EPrivacyConsentData;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.service.PlayerResourcesExternalParamHolder;
import com.amazon.avod.media.service.prsv2.common.PlaybackUrlsDevice;
import com.amazon.avod.mobileads.AdvertisingIdCollector;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.prs.ClientResourcesAndParams;
import com.amazon.avod.prs.ResourceParams;
import com.amazon.avod.prs.ResourceParamsCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * create() may be called more than once. The advertising ID, opt-out flag and consent switch are
 * read on every call, while the common params and consent object are fixed at construction.
 */
public class LivePlaybackUrlsParamsCreator implements ResourceParamsCreator
{
    @Nonnull
    public final PlaybackUrlsCommonParams mPlaybackUrlsCommonParams;
    /**
     * Must be non-null at construction even when cookie consent is turned off, since the
     * constructor checks it unconditionally; create() decides per call whether it is sent.
     */
    @Nonnull
    public final EPrivacyConsentData mEPrivacyConsent;
    /**
     * May be null; create() uses only whether it is null, taking playback settings from the common
     * params when it is.
     */
    public final PlaybackSettings mPlaybackSettings;
    @Nonnull
    public final PlaybackResourcesV2Config mPlaybackResourcesV2Config;

    /**
     * Both static helpers wait on PlayerResourcesExternalParamHolder initialization before the
     * delegated constructor runs, so this constructor can block.
     */
    public LivePlaybackUrlsParamsCreator(@Nonnull final VideoSpecification videoSpecification)
    {
        this(getRendererScheme(videoSpecification), getPlaybackSupportEvaluator(),
                videoSpecification.mContentType, videoSpecification.mTitleId, videoSpecification.mPlaybackSettings,
                videoSpecification.mSupportDai, videoSpecification.mEPrivacyConsent);
    }

    /**
     * The config singleton is captured once here. Its cookie-consent value is still read inside
     * each create(), so a change to that setting applies to later calls.
     */
    public LivePlaybackUrlsParamsCreator(@Nonnull final RendererScheme rendererScheme, @Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator,
            @Nonnull final ContentType contentType, @Nonnull final String titleId, @Nullable final PlaybackSettings playbackSettings,
            final boolean supportDai, final EPrivacyConsentData ePrivacyConsent)
    {
        final PlaybackResourcesV2Config playbackResourcesV2Config = PlaybackResourcesV2Config.SingletonHolder.INSTANCE;
        mPlaybackSettings = playbackSettings;
        mPlaybackResourcesV2Config = Preconditions.checkNotNull(playbackResourcesV2Config, "playbackResourcesV2Config");
        mEPrivacyConsent = Preconditions.checkNotNull(ePrivacyConsent, "ePrivacyConsent");
        mPlaybackUrlsCommonParams = new PlaybackUrlsCommonParams(playbackSupportEvaluator, rendererScheme, contentType, titleId, supportDai);
    }

    /**
     * Resolves the renderer scheme for the scheme type named in the specification, if any.
     */
    private static RendererScheme getRendererScheme(@Nonnull final VideoSpecification videoSpecification)
    {
        // The wait must come before the controller field is read, or the field may not yet be set.
        PlayerResourcesExternalParamHolder.waitOnInitialization();
        final RendererSchemeController rendererSchemeController = PlayerResourcesExternalParamHolder.mRendererSchemeController;
        final String rendererSchemeTypeString = videoSpecification.mRendererSchemeTypeString;
        // A null scheme string passes null as the scheme type; otherwise the string goes through
        // fromSchemeString and the result is unwrapped with get(). The second argument is always
        // null.
        return rendererSchemeController.getRendererScheme(rendererSchemeTypeString != null
                ? RendererSchemeType.fromSchemeString(rendererSchemeTypeString).get() : null, null);
    }

    private static PlaybackSupportEvaluator getPlaybackSupportEvaluator()
    {
        PlayerResourcesExternalParamHolder.waitOnInitialization();
        return PlayerResourcesExternalParamHolder.mPlaybackSupportEvaluator;
    }

    @Override
    public ResourceParams create() throws ContentException
    {
        final LivePlaybackUrlsParams.Builder builder = new LivePlaybackUrlsParams.Builder();

        final AdvertisingIdCollector.AdvertisingInfo advertisingInfo = ClientResourcesAndParams.getAdvertisingInfo();
        final String advertisingId = advertisingInfo.mAdId;
        final boolean optOutAdTracking = advertisingInfo.mIsOptOut;
        // When the config switch is false, null is passed as consent, which makes Ads.mGDPR null;
        // when true, the consent given at construction is used.
        final EPrivacyConsentData ePrivacyConsentData = mPlaybackResourcesV2Config.mIsCookieConsentEnabled.getValue() ? mEPrivacyConsent : null;
        // The supportsDai value sent is the fixed string "DAI_SUPPORTED"; the advertising ID may
        // be null.
        builder.mAds = new LivePlaybackUrlsParams.Ads(advertisingId, optOutAdTracking, "DAI_SUPPORTED", ePrivacyConsentData);

        // A null device or cap video definition from the common params fails here with
        // NullPointerException naming the field, before the params constructor runs.
        builder.mDevice = Preconditions.checkNotNull(mPlaybackUrlsCommonParams.getDevice(), "device");
        builder.mCapVideoDefinition = Preconditions.checkNotNull(mPlaybackUrlsCommonParams.getCapVideoDefinition(), "capVideoDefinition");
        builder.mLanguageFeature = Preconditions.checkNotNull("MLFv2", "languageFeature");
        if (mPlaybackSettings == null)
        {
            builder.mPlaybackSettings = Preconditions.checkNotNull(mPlaybackUrlsCommonParams.getPlaybackSettings(), "playbackSettings");
        }

        return new LivePlaybackUrlsParams(builder.mAds, builder.mDevice, builder.mCapVideoDefinition,
                builder.mLanguageFeature, builder.mPlaybackSettings);
    }

    /**
     * Serializes as ads, device, capVideoDefinition, languageFeature and playbackSettings. The
     * constructor is private, so within this file instances come only from create(); only
     * playbackSettings may be null.
     */
    @Immutable
    public static class LivePlaybackUrlsParams implements ResourceParams
    {
        @Nonnull
        public final Ads mAds;
        @Nonnull
        public final PlaybackUrlsDevice mDevice;
        @Nonnull
        public final String mCapVideoDefinition;
        @Nonnull
        public final String mLanguageFeature;
        @Nullable
        public final com.amazon.avod.media.service.prsv2.common.PlaybackSettings mPlaybackSettings;

        /**
         * @param ads Cannot be null.
         * @param device Cannot be null.
         * @param capVideoDefinition Cannot be null.
         * @param languageFeature Cannot be null.
         * @param playbackSettings Can be null.
         */
        private LivePlaybackUrlsParams(@Nonnull final Ads ads, @Nonnull final PlaybackUrlsDevice device, @Nonnull final String capVideoDefinition,
                @Nonnull final String languageFeature, @Nullable final com.amazon.avod.media.service.prsv2.common.PlaybackSettings playbackSettings)
        {
            mAds = Preconditions.checkNotNull(ads, "ads");
            mDevice = Preconditions.checkNotNull(device, "device");
            mCapVideoDefinition = Preconditions.checkNotNull(capVideoDefinition, "capVideoDefinition");
            mLanguageFeature = Preconditions.checkNotNull(languageFeature, "languageFeature");
            mPlaybackSettings = playbackSettings;
        }

        /**
         * @return Cannot be null.
         */
        @Nonnull
        @JsonProperty("ads")
        public Ads getAds()
        {
            return mAds;
        }

        /**
         * @return Cannot be null.
         */
        @Nonnull
        @JsonProperty("device")
        public PlaybackUrlsDevice getDevice()
        {
            return mDevice;
        }

        /**
         * @return Cannot be null.
         */
        @Nonnull
        @JsonProperty("capVideoDefinition")
        public String getCapVideoDefinition()
        {
            return mCapVideoDefinition;
        }

        /**
         * @return Cannot be null.
         */
        @Nonnull
        @JsonProperty("languageFeature")
        public String getLanguageFeature()
        {
            return mLanguageFeature;
        }

        /**
         * @return Can be null.
         */
        @Nullable
        @JsonProperty("playbackSettings")
        public com.amazon.avod.media.service.prsv2.common.PlaybackSettings getPlaybackSettings()
        {
            return mPlaybackSettings;
        }

        /**
         * A mutable holder with no checks; null fields surface only when the
         * LivePlaybackUrlsParams constructor validates them.
         */
        public static class Builder
        {
            public Ads mAds;
            public PlaybackUrlsDevice mDevice;
            public String mCapVideoDefinition;
            public String mLanguageFeature;
            public com.amazon.avod.media.service.prsv2.common.PlaybackSettings mPlaybackSettings;
        }

        /**
         * Serializes as advertisingId, optOutAdTracking, supportsDai and gdpr. Only supportsDai is
         * required; the GDPR block is derived from the consent data in the constructor.
         */
        @Immutable
        public static class Ads
        {
            @Nullable
            public final String mAdvertisingId;
            public final boolean mOptOutAdTracking;
            @Nonnull
            public final String mSupportsDai;
            @Nullable
            public final GDPR mGDPR;

            /**
             * @param advertisingId Can be null.
             * @param supportsDai Cannot be null.
             * @param ePrivacyConsentData Can be null.
             */
            public Ads(@Nullable final String advertisingId, final boolean optOutAdTracking, @Nonnull final String supportsDai,
                    @Nullable final EPrivacyConsentData ePrivacyConsentData)
            {
                mAdvertisingId = advertisingId;
                mOptOutAdTracking = optOutAdTracking;
                mSupportsDai = Preconditions.checkNotNull(supportsDai, "supportsDai");
                // Traced cases: null consent gives a null mGDPR. Consent with both AVL and GVL
                // null gives a GDPR carrying the enabled flag and a null consent map. If either
                // AVL or GVL is non-null, a ConsentMap carries both, so one of them may still be
                // null.
                mGDPR = ePrivacyConsentData != null
                        ? new GDPR(ePrivacyConsentData.mIsGDPREnabled,
                                ePrivacyConsentData.mEPrivacyConsentAVL != null || ePrivacyConsentData.mEPrivacyConsentGVL != null
                                        ? new GDPR.ConsentMap(ePrivacyConsentData.mEPrivacyConsentAVL, ePrivacyConsentData.mEPrivacyConsentGVL) : null)
                        : null;
            }

            /**
             * @return Can be null.
             */
            @Nullable
            @JsonProperty("advertisingId")
            public String getAdvertisingId()
            {
                return mAdvertisingId;
            }

            @JsonProperty("optOutAdTracking")
            public boolean isOptOutAdTracking()
            {
                return mOptOutAdTracking;
            }

            /**
             * @return Cannot be null.
             */
            @Nonnull
            @JsonProperty("supportsDai")
            public String getSupportsDai()
            {
                return mSupportsDai;
            }

            /**
             * @return Can be null.
             */
            @Nullable
            @JsonProperty("gdpr")
            public GDPR getGDPR()
            {
                return mGDPR;
            }

            /**
             * Serializes as enabled and consentMap; the consent map is null when neither consent
             * string was present.
             */
            @Immutable
            public static class GDPR
            {
                public final boolean mIsEnabled;
                @Nullable
                public final ConsentMap mConsentMap;

                public GDPR(final boolean isEnabled, @Nullable final ConsentMap consentMap)
                {
                    mIsEnabled = isEnabled;
                    mConsentMap = consentMap;
                }

                @Nullable
                @JsonProperty("consentMap")
                public ConsentMap getConsentMap()
                {
                    return mConsentMap;
                }

                @JsonProperty("enabled")
                public boolean isEnabled()
                {
                    return mIsEnabled;
                }

                /**
                 * Holds the AVL and GVL strings unchanged, serialized under those names; either
                 * may be null.
                 */
                @Immutable
                public static class ConsentMap
                {
                    @Nullable
                    public final String mAVL;
                    @Nullable
                    public final String mGVL;

                    public ConsentMap(@Nullable final String AVL, @Nullable final String GVL)
                    {
                        mAVL = AVL;
                        mGVL = GVL;
                    }

                    /**
                     * @return Can be null.
                     */
                    @JsonProperty("AVL")
                    @Nullable
                    public String getAVL()
                    {
                        return mAVL;
                    }

                    /**
                     * @return Can be null.
                     */
                    @JsonProperty("GVL")
                    @Nullable
                    public String getGVL()
                    {
                        return mGVL;
                    }
                }
            }
        }
    }
}
