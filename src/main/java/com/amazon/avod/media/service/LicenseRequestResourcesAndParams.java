/*
 * Packs everything a license request needs into fixed post body and query string maps, both built
 * once in the constructor and returned unchanged by the getters. The post body carries the
 * playback token when present and the base64 challenge under a key chosen by the desired resource.
 * The query string starts from the params of a PlaybackUrlsInformation built from process-wide
 * singletons and ads config, then adds a PlayReady key ID and the second-request flag.
 */
package com.amazon.avod.media.service;

import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.avod.content.config.AuxiliaryCardsConfig;
import com.amazon.avod.content.urlvending.EPrivacyConsentData;
import com.amazon.avod.identity.IdentityShim;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playbackresource.PlaybackResourceConfig;
import com.amazon.avod.prs.AdditionalParams;
import com.amazon.avod.qos.QoSConfig;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Wrapper class that allows for passing in all necessary resources and params for a license request
 */
public class LicenseRequestResourcesAndParams implements AdditionalParams {

    public final String mTitleId;
    public final ConsumptionType mConsumptionType;
    public final ContentType mContentType;
    public final PlaybackSupportEvaluator mPlaybackSupportEvaluator;
    public final RendererSchemeType mRendererSchemeType;
    public final boolean mIsDash;
    public final boolean mIsLicenseRefresh;
    public final boolean mIsSecondLicenseRequest;
    public final Map<String, String> mQueryStringMap;
    public final Map<String, String> mPostBodyParamsMap;
    public final String mBase64EncodedChallenge;
    public final Resource mDesiredResource;
    public final String mKeyId;
    public final String mPlaybackToken;

    /**
     * Constructor that enables the passing in of all necessary fields for a PlaybackUrls
     * Request together with the appropriate resources for a license request
     * through the desiredResources param
     */
    public LicenseRequestResourcesAndParams(
            final String titleId,
            final ConsumptionType consumptionType,
            final ContentType contentType,
            final PlaybackSupportEvaluator playbackSupportEvaluator,
            final RendererSchemeType rendererSchemeType,
            final String base64EncodedChallenge,
            final Resource desiredResource,
            final String playbackToken,
            final String keyId,
            final boolean isDash,
            final boolean isLicenseRefresh,
            final boolean isSecondLicenseRequest) {


        // The first seven arguments must be non-null; playbackToken and keyId are not checked and
        // may be null, in which case each is simply left out of the maps.
        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        mConsumptionType = Preconditions.checkNotNull(consumptionType, "consumptionType");
        mContentType = Preconditions.checkNotNull(contentType, "contentType");
        this.mPlaybackSupportEvaluator = Preconditions.checkNotNull(playbackSupportEvaluator, "playbackSupportEvaluator");
        mRendererSchemeType = Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");
        this.mBase64EncodedChallenge = Preconditions.checkNotNull(base64EncodedChallenge, "base64EncodedChallenge");
        mDesiredResource = Preconditions.checkNotNull(desiredResource, "desiredResources");
        mPlaybackToken = playbackToken;
        mKeyId = keyId;
        mIsDash = isDash;
        mIsLicenseRefresh = isLicenseRefresh;
        mIsSecondLicenseRequest = isSecondLicenseRequest;


        // Populate postBody map
        final ImmutableMap.Builder<String, String> paramsBuilder = new ImmutableMap.Builder<>();
        if (!Strings.isNullOrEmpty(playbackToken)) {
            paramsBuilder.put("playbackToken", playbackToken);
        }
        // Only PlayReadyLicense and Widevine2License put the challenge in the body; for any other
        // resource it is checked for null but not sent, and with no token the body map is then
        // empty.
        if (desiredResource == Resource.PlayReadyLicense) {

            paramsBuilder.put("playReadyChallenge", base64EncodedChallenge);
        }
        if (desiredResource == Resource.Widevine2License) {
            paramsBuilder.put("widevine2Challenge", base64EncodedChallenge);
        }
        mPostBodyParamsMap = paramsBuilder.build();


        // Populate queryString map
        final ImmutableMap.Builder<String, String> queryParamsBuilder = new ImmutableMap.Builder<>();

        // The singletons and AdsConfig values are read at this moment, so the query string
        // reflects the service, QoS and ads settings as they stand when this object is
        // constructed, not when the request is sent.
        final PlaybackUrlsInformation playbackUrlsInformation = new PlaybackUrlsInformation(
                MediaSystem.Holder.sInstance,
                MediaSystemSharedDependencies.SingletonHolder.sInstance,
                AVODServiceConfig.SingletonHolder.INSTANCE,
                PlaybackResourceConfig.SingletonHolder.INSTANCE,
                QoSConfig.INSTANCE,
                titleId,
                Optional.absent(),
                consumptionType,
                contentType,
                Optional.absent(),
                Optional.absent(),
                null,
                null,
                false,
                playbackSupportEvaluator,
                rendererSchemeType,
                playbackToken,
                EPrivacyConsentData.EMPTY,
                isLicenseRefresh,
                isDash,
                AdsConfig.getInstance().isSSAIEnabled(),
                AdsConfig.getInstance().isSSAIEnabledForDownloads(),
                AdsConfig.getInstance().mDeviceAdInsertionTypeOverride.getValue(),
                AdsConfig.getInstance().mVASTManifestTimelineType.getValue(),
                AdsConfig.getInstance().shouldSuppressCuepointsForChildRole(),
                MediaSystemSharedDependencies.SingletonHolder.sInstance.getIdentityShim(),
                true,
                AuxiliaryCardsConfig.getInstance());

        // These keys go in first; ImmutableMap.Builder throws on build if playReadyKeyId or
        // isSecondLicenseRequest is already among them.
        queryParamsBuilder.putAll(playbackUrlsInformation.getQueryStringParams());

        // A key ID is sent only for PlayReady; for example a Widevine2License request with keyId
        // abc gets no playReadyKeyId entry, while an empty but non-null key ID is still added.
        if (desiredResource == Resource.PlayReadyLicense && keyId != null) {
            queryParamsBuilder.put("playReadyKeyId", keyId);
        }

        // Always present, as the text true or false.
        queryParamsBuilder.put(
                "isSecondLicenseRequest",
                Boolean.toString(isSecondLicenseRequest));
        mQueryStringMap = queryParamsBuilder.build();
    }

    @Override
    public boolean hasPostBodyParams() {
        // Reports true even when the body map is empty, for instance with no token and a resource
        // that takes no challenge.
        return true;
    }

    @Override
    public Map<String, String> getPostBodyParams() {
        return mPostBodyParamsMap;
    }

    @Override
    public boolean hasQueryStringParams() {
        return true;
    }

    @Override
    public Map<String, String> getQueryStringParams() {
        // Returns the same prebuilt map on every call, so config changes after construction never
        // show up here.
        return mQueryStringMap;
    }
}
