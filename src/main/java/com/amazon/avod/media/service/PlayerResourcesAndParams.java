/*
 * Builds the parameters for a PRS request for playback resources. The short constructor fills in
 * streaming defaults and takes the shared evaluator, advertising-ID collector and renderer scheme
 * controller from PlayerResourcesExternalParamHolder, waiting on that holder's latch first. It
 * then passes everything to the full constructor. The full constructor checks the required inputs
 * and builds two immutable maps once: a POST body that holds the playback token only when one is
 * present, and a query string shaped by the desired resources. The AdditionalParams methods only
 * return those prebuilt maps or flags derived from the same token.
 */
package com.amazon.avod.media.service;

import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.avod.content.urlvending.EPrivacyConsentData;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.mobileads.AdvertisingIdCollector;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.prs.AdditionalParams;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;

/**
 * A series of parameters required to request (via PRS) a set of resources for playback.
 */
public class PlayerResourcesAndParams implements AdditionalParams {

    public final String mTitleId;
    /**
     * Holds absent when the short constructor receives a null audio track ID. The full constructor
     * does not null-check this Optional.
     */
    public final Optional<String> mAudioTrackId;
    public final ConsumptionType mConsumptionType;
    public final ContentType mContentType;
    /**
     * Always absent when built through the short constructor. The full constructor stores it as
     * given.
     */
    public final Optional<String> mUserWatchSessionId;
    public final Optional<String> mVersion;
    public final PlaybackEventReporter mPlaybackEventReporter;
    public final boolean mForceDash;
    public final PlaybackSupportEvaluator mPlaybackSupportEvaluator;
    /**
     * The scheme as requested by the caller. The query string instead uses the scheme that
     * mRendererSchemeController resolves from it.
     */
    public final RendererSchemeType mRendererSchemeType;
    public final EPrivacyConsentData mEPrivacyConsent;
    public final AdvertisingIdCollector mAdvertisingIdCollector;
    public final RendererSchemeController mRendererSchemeController;
    public final ImmutableSet<Resource> mDesiredResources;
    public final boolean mShowAds;
    /**
     * Built once in the constructor. It is empty when mDesiredResources contains neither
     * PlaybackUrls nor SubtitleUrls.
     */
    public final Map<String, String> mQueryStringMap;
    /**
     * Either empty or a single playbackToken entry, depending on whether the token was null or
     * empty.
     */
    public final Map<String, String> mPostBodyParamsMap;
    public final String mPlaybackToken;

    /**
     * Construct a new PlayerResourcesAndParams for streaming consumption.
     * Blocks until the shared external dependencies are initialized.
     *
     * @param titleId requested content's titleId.
     * @param contentType content type.
     * @param playbackToken the playback token.
     * @param desiredResources the set of desired resource types (playback URLs, subtitles, etc.)
     * @param showAds whether or not ads should be requested for playback.
     * @param ePrivacyConsentData the ePrivacy consent data.
     */
    public PlayerResourcesAndParams(final String titleId,
                                    final ContentType contentType,
                                    final String audioTrackId,
                                    final String playbackToken,
                                    final ImmutableSet<Resource> desiredResources,
                                    final boolean showAds,
                                    final EPrivacyConsentData ePrivacyConsentData,
                                    final RendererSchemeType rendererSchemeType) {
        // A null audioTrackId becomes Optional.absent(). Each of the three dependency lookups
        // waits on the holder's latch, so this blocks until other code counts it down. If that
        // wait is interrupted, the lookup only logs and reads the static field anyway. A
        // dependency that is still null then fails the full constructor's checkNotNull.
        this(titleId,
             Optional.fromNullable(audioTrackId),
             ConsumptionType.Streaming,
             contentType,
             Optional.<String>absent(),
             Optional.<String>absent(),
             null,                      // No playback event reporter.
             false,                     // Do not force DASH.
             initializedPlaybackSupportEvaluator(),
             rendererSchemeType,
             playbackToken,
             ePrivacyConsentData,
             initializedAdvertisingIdCollector(),
             desiredResources,
             PlayerResourcesExternalParamHolder.getRendererSchemeController(),
             showAds);
    }

    /**
     * The wait comes before the read so that the returned evaluator is the one published during
     * initialization, not an unset static.
     */
    private static PlaybackSupportEvaluator initializedPlaybackSupportEvaluator() {
        PlayerResourcesExternalParamHolder.waitOnInitialization();
        return PlayerResourcesExternalParamHolder.mPlaybackSupportEvaluator;
    }

    /**
     * Uses the same latch-then-read order as the evaluator lookup above.
     */
    private static AdvertisingIdCollector initializedAdvertisingIdCollector() {
        PlayerResourcesExternalParamHolder.waitOnInitialization();
        return PlayerResourcesExternalParamHolder.mAdvertisingIdCollector;
    }

    @Override
    public Map<String, String> getPostBodyParams() {
        // Returns the immutable map built in the constructor, never a fresh copy.
        return mPostBodyParamsMap;
    }

    @Override
    public Map<String, String> getQueryStringParams() {
        return mQueryStringMap;
    }

    @Override
    public boolean hasPostBodyParams() {
        // Matches the POST map exactly. For example, a null or "" token gives false and an empty
        // map, while "abc" gives true and the entry playbackToken=abc.
        return !Strings.isNullOrEmpty(mPlaybackToken);
    }

    @Override
    public boolean hasQueryStringParams() {
        // Always true, even when the query map is empty because no recognised resource was
        // requested.
        return true;
    }

    /**
     * Order matters here. Fields are checked and assigned before the query string is built,
     * because that step dereferences mRendererSchemeController and reads the other fields.
     */
    public PlayerResourcesAndParams(final String titleId,
                                    final Optional<String> audioTrackId,
                                    final ConsumptionType consumptionType,
                                    final ContentType contentType,
                                    final Optional<String> userWatchSessionId,
                                    final Optional<String> version,
                                    final PlaybackEventReporter playbackEventReporter,
                                    final boolean forceDash,
                                    final PlaybackSupportEvaluator playbackSupportEvaluator,
                                    final RendererSchemeType rendererSchemeType,
                                    final String playbackToken,
                                    final EPrivacyConsentData ePrivacyConsent,
                                    final AdvertisingIdCollector advertisingIdCollector,
                                    final ImmutableSet<Resource> desiredResources,
                                    final RendererSchemeController rendererSchemeController,
                                    final boolean showAds) {

        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        mAudioTrackId = audioTrackId;
        mConsumptionType = Preconditions.checkNotNull(consumptionType, "consumptionType");
        mContentType = Preconditions.checkNotNull(contentType, "contentType");
        mUserWatchSessionId = userWatchSessionId;
        mVersion = version;
        mPlaybackEventReporter = playbackEventReporter;  // May be null.
        mForceDash = forceDash;
        mPlaybackSupportEvaluator = Preconditions.checkNotNull(playbackSupportEvaluator, "playbackSupportEvaluator");
        // Not null-checked here. The controller receives it and decides which scheme is actually
        // used.
        mRendererSchemeType = rendererSchemeType;
        mPlaybackToken = playbackToken;
        mEPrivacyConsent = Preconditions.checkNotNull(ePrivacyConsent, "ePrivacyConsent");
        // Populate the POST body, given the playback token.
        final ImmutableMap.Builder<String, String> postBodyParamsBuilder = new ImmutableMap.Builder<>();
        // Null and empty tokens are both skipped, so the POST body never carries an empty
        // playbackToken value.
        if (!Strings.isNullOrEmpty(playbackToken)) {
            postBodyParamsBuilder.put("playbackToken", playbackToken);
        }
        mPostBodyParamsMap = postBodyParamsBuilder.build();
        mAdvertisingIdCollector = Preconditions.checkNotNull(advertisingIdCollector, "advertisingIdCollector");
        // This check must run before the getRendererScheme call below. Otherwise a null controller
        // would surface as a bare NullPointerException there.
        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        mDesiredResources = Preconditions.checkNotNull(desiredResources, "desiredResources");
        mShowAds = showAds;

        // Populate the query string, given all other information.
        final ImmutableMap.Builder<String, String> queryStringBuilder = new ImmutableMap.Builder<>();

        // Resolves the requested scheme, passing null as the second argument. Only the resolved
        // type is handed to PlaybackUrlsInformation.
        final RendererSchemeType currentRendererSchemeType =
                mRendererSchemeController.getRendererScheme(mRendererSchemeType, null).getSchemeType();

        // Only when playback URLs are wanted are PlaybackUrlsInformation's query parameters merged
        // in wholesale.
        if (mDesiredResources.contains(Resource.PlaybackUrls)) {
            queryStringBuilder.putAll(
                    new PlaybackUrlsInformation(mTitleId,
                                                mAudioTrackId,
                                                mConsumptionType,
                                                mContentType,
                                                mUserWatchSessionId,
                                                mVersion,
                                                mAdvertisingIdCollector,
                                                mPlaybackEventReporter,
                                                mForceDash,
                                                mPlaybackSupportEvaluator,
                                                currentRendererSchemeType,
                                                mPlaybackToken,
                                                mShowAds,
                                                mEPrivacyConsent).getQueryStringParams());
        }
        // Independent of the PlaybackUrls check, so a subtitles-only request still yields a query
        // string with just subtitleFormat.
        if (mDesiredResources.contains(Resource.SubtitleUrls)) {
            // Subtitles are requested in the TTMLv2 format.
            queryStringBuilder.put("subtitleFormat", "TTMLv2");
        }
        // Guava's ImmutableMap.Builder rejects duplicate keys at build time. So subtitleFormat
        // must not also come from PlaybackUrlsInformation's parameters.
        mQueryStringMap = queryStringBuilder.build();
    }
}
