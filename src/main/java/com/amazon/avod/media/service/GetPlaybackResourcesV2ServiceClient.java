/*
 * Builds the parameter creator for a Playback Resource Service v2 request, choosing between a
 * rapid recap set and a live playback set of sub-creators. The constructor makes its own request
 * and GetPlaybackResourcesV2 objects and takes the reporting extensions from their singleton
 * holder, so only the support evaluator comes from the caller. constructPrsV2ParamsCreator
 * combines a GlobalParamsCreator with the branch-specific creators through
 * PlaybackResourceV2ParamsCreator.Builder.
 */
package com.amazon.avod.media.service;

import com.amazon.atvplaybackresource.PlaybackSettings;
import com.amazon.avod.content.urlvending.EPrivacyConsentData;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.service.prsv2.GlobalParamsCreator;
import com.amazon.avod.media.service.prsv2.LivePlaybackUrlsParamsCreator;
import com.amazon.avod.media.service.prsv2.PlaybackDataParamsCreator;
import com.amazon.avod.media.service.prsv2.PlaybackResourceV2ParamsCreator;
import com.amazon.avod.media.service.prsv2.RapidRecapPlaybackUrlsParamsCreator;
import com.amazon.avod.playbackresourcev2.Prsv2Error;
import com.amazon.avod.playbackresourcev2.ResourceV2;
import com.amazon.avod.prs.GetPlaybackResourcesV2;
import com.amazon.avod.prs.GetPlaybackResourcesV2PlayerRequest;
import com.amazon.avod.prs.ResourceParamsCreator;
import com.amazon.video.sdk.player.PlaybackEnvelope;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Retrieve media resources from the Playback Resource Service v2
 */
public class GetPlaybackResourcesV2ServiceClient {

    public final GetPlaybackResourcesV2 mGetPlaybackResourcesV2;

    /**
     * Held for callers; constructPrsV2ParamsCreator uses its own evaluator argument instead of
     * this field.
     */
    public final PlaybackSupportEvaluator mPlaybackSupportEvaluator;

    /**
     * Errors returned per resource.
     */
    public ImmutableMap<ResourceV2, Prsv2Error> mErrorsByResource;

    public final AloysiusReportingExtensions mRex;

    /**
     * Create an instance of the service client
     */
    public GetPlaybackResourcesV2ServiceClient(@Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator) {
        // Both objects are created right here, so their null checks always pass; only the
        // singleton taken into rex can be null and trip its check.
        final GetPlaybackResourcesV2PlayerRequest request = new GetPlaybackResourcesV2PlayerRequest();
        final GetPlaybackResourcesV2 getPlaybackResources = new GetPlaybackResourcesV2(request);
        final AloysiusReportingExtensions rex = AloysiusReportingExtensions.SingletonHolder.INSTANCE;

        mGetPlaybackResourcesV2 = Preconditions.checkNotNull(getPlaybackResources, "getPlaybackResources");
        mPlaybackSupportEvaluator = Preconditions.checkNotNull(playbackSupportEvaluator, "playbackSupportEvaluator");
        mRex = Preconditions.checkNotNull(rex, "rex");
    }

    /**
     * Creates a fresh GlobalParamsCreator from the envelope and renderer scheme on every call,
     * then adds either the rapid recap creator alone or the live and playback data creators
     * together, never both sets.
     */
    public final ResourceParamsCreator constructPrsV2ParamsCreator(@Nonnull final PlaybackEnvelope playbackEnvelope,
            @Nonnull final RendererScheme rendererScheme,
            @Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator,
            @Nonnull final ContentType contentType,
            @Nonnull final String titleId,
            @Nullable final PlaybackSettings playbackSettings,
            final boolean isLiveContent,
            @Nullable final EPrivacyConsentData ePrivacyConsentData,
            final boolean isRapidRecapEnabled) {

        final GlobalParamsCreator globalParamsCreator = new GlobalParamsCreator(playbackEnvelope, rendererScheme);

        // The global creator is set before branching so both kinds of request carry it.
        final PlaybackResourceV2ParamsCreator.Builder builder  = new PlaybackResourceV2ParamsCreator.Builder();

        builder.globalParamsCreator(globalParamsCreator);

        // With rapid recap on, playbackSettings, isLiveContent and ePrivacyConsentData are ignored
        // and no playback data creator is set.
        if (isRapidRecapEnabled) {
            final RapidRecapPlaybackUrlsParamsCreator rapidRecapPlaybackUrlsParamsCreator =
                    new RapidRecapPlaybackUrlsParamsCreator(rendererScheme, playbackSupportEvaluator, contentType, titleId);
            builder.rapidReplayPlaybackUrlsParamsCreator(rapidRecapPlaybackUrlsParamsCreator);
        } else {
            // Only this branch passes the nullable playbackSettings and ePrivacyConsentData on,
            // together with the live flag.
            final LivePlaybackUrlsParamsCreator liveParamsCreator =
                    new LivePlaybackUrlsParamsCreator(rendererScheme, playbackSupportEvaluator, contentType, titleId,
                            playbackSettings, isLiveContent, ePrivacyConsentData);

            final PlaybackDataParamsCreator playbackDataParamsCreator = new PlaybackDataParamsCreator();

            builder.livePlaybackUrlsParamsCreator(liveParamsCreator);
            builder.playbackDataParamsCreator(playbackDataParamsCreator);
        }
        return builder.build();
    }
}
