/*
 * Converts a live playback resources response, read from a JSON stream, into a
 * PlaybackResourcesV2Wrapper for one title. parse first delegates to
 * LivePlaybackResourcesResponse.Parser. A top-level error short-circuits into a wrapper holding
 * only that error. Otherwise each optional section, covering playback URLs, rapid recap, X-Ray
 * metadata, playback data, Sye URLs and audit pings, is converted or passed as is into a
 * PlaybackResourcesV2.Builder. Errors from individual sections do not stop parsing: they are
 * gathered into a map keyed by ResourceV2 and stored next to whatever data each section still
 * produced. The two private helpers flatten Sye CDN entries into one SyeCdn per usable frontend
 * URL.
 */
package com.amazon.avod.playbackresourcev2;

import com.amazon.atvplaybackresource.AuditPing;
import com.amazon.atvplaybackresource.SyeCdn;
import com.amazon.atvplaybackresource.SyeUrlResponse;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.playbackresource.PlaybackUrlsTransformer;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.urlvending.SyeFrontendUrl;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.joda.time.Period;

public class LivePlaybackResourceParser implements JacksonJsonStreamParser<PlaybackResourcesV2Wrapper> {
    public final String mTitleId;
    public final boolean mIsFromValidationEndpoint;
    public final LivePlaybackResourcesResponse.Parser mLivePlaybackResourcesResponseParser;
    public final PlaybackUrlsTransformer mPlaybackUrlsTransformer;

    /**
     * Builds its own response parser on the shared JacksonCache.OBJECT_MAPPER and its own
     * PlaybackUrlsTransformer. A null titleId throws NullPointerException here rather than later
     * in parse.
     */
    public LivePlaybackResourceParser(String titleId, boolean isFromValidationEndpoint) {
        LivePlaybackResourcesResponse.Parser livePlaybackResourcesResponseParser =
                new LivePlaybackResourcesResponse.Parser(JacksonCache.OBJECT_MAPPER);
        PlaybackUrlsTransformer playbackUrlsTransformer = new PlaybackUrlsTransformer();
        Objects.requireNonNull(titleId);
        this.mTitleId = titleId;
        this.mIsFromValidationEndpoint = isFromValidationEndpoint;
        this.mLivePlaybackResourcesResponseParser = Preconditions.checkNotNull(livePlaybackResourcesResponseParser,
                "livePlaybackResourcesResponseParser");
        this.mPlaybackUrlsTransformer = Preconditions.checkNotNull(playbackUrlsTransformer,
                "playbackUrlsTransformer");
    }

    @Override
    public PlaybackResourcesV2Wrapper parse(@Nonnull final JsonParser jsonParser)
            throws IOException, JsonParseException, JsonContractException {
        // Reads the whole response object from the stream before any conversion. Parse exceptions
        // from this step propagate to the caller.
        final LivePlaybackResourcesResponse response = this.mLivePlaybackResourcesResponseParser.parse(jsonParser);

        // A top-level error discards every section, including any that parsed, and returns a
        // wrapper with just that error.
        if (response.mError.isPresent()) {
            return new PlaybackResourcesV2Wrapper(response.mError.get());
        }

        // ImmutableMap.Builder.build throws IllegalArgumentException on a repeated key, so each
        // ResourceV2 key may be put only once. Here every key is put from a single branch.
        ImmutableMap.Builder<ResourceV2, Prsv2Error> errorsByResource = new ImmutableMap.Builder<>();

        final com.amazon.avod.playbackresourcev2.PlaybackResourcesV2.Builder builder = new PlaybackResourcesV2.Builder();
        String titleId = this.mTitleId;
        Objects.requireNonNull(titleId);
        builder.mTitleId = titleId;

        final Optional<Prsv2Error> playbackUrlsErrorOpt;
        Optional<Prsv2Error> errorOpt;
        // Fill Playback Urls
        final Optional<AudioVideoUrls> playbackUrlsTransformedOpt;
        if (response.mLivePlaybackUrls.isPresent()) {
            final LivePlaybackUrls livePlaybackUrls = response.mLivePlaybackUrls.get();
            playbackUrlsErrorOpt = livePlaybackUrls.mError;
            // The section's error is recorded, but the URLs are still transformed afterwards. A
            // null result from the transformer becomes absent.
            if (playbackUrlsErrorOpt.isPresent()) {
                errorsByResource.put(ResourceV2.PlaybackUrls, playbackUrlsErrorOpt.get());
            }
            playbackUrlsTransformedOpt = Optional.fromNullable(
                this.mPlaybackUrlsTransformer.transform(
                        response.mLivePlaybackUrls,
                        livePlaybackUrls.mPlaybackSettings,
                        response.mSession,
                        mTitleId,
                        mIsFromValidationEndpoint));
        } else {
            playbackUrlsTransformedOpt = Optional.absent();
        }
        // Guava's Optional.transform calls the builder's function only when a value is present,
        // and its return value is discarded. The call is therefore used purely for its effect on
        // builder.
        playbackUrlsTransformedOpt.transform(builder.putPlaybackUrlsTransformation);

        // Fill Rapid Recap
        final Optional<AudioVideoUrls> rapidRecapTransformedOpt;
        final List<SlateModel> slates;
        if (response.mRapidRecapResources.isPresent()) {
            final RapidRecapResources rapidRecapResources = response.mRapidRecapResources.get();
            errorOpt = rapidRecapResources.mError;
            if (errorOpt.isPresent()) {
                errorsByResource.put(ResourceV2.RapidRecap, errorOpt.get());
                DLog.warnf("RapidRecapResources returned error %s. Will fail to playback rapid recap.", errorOpt.get());
            }
            // Rapid recap URLs are transformed only when the section carries them, even if it also
            // reported an error.
            rapidRecapTransformedOpt = rapidRecapResources.mPlaybackUrls.isPresent()
                ? Optional.fromNullable(this.mPlaybackUrlsTransformer.transform(
                    rapidRecapResources.mPlaybackUrls,
                    rapidRecapResources.mPlaybackSettings,
                    response.mSession,
                    mTitleId,
                    mIsFromValidationEndpoint))
                : Optional.absent();
            // builder.mSlates is set on every non-error path. It is empty when there is no rapid
            // recap section or that section has no slates.
            slates = rapidRecapResources.mSlates.isPresent() ? rapidRecapResources.mSlates.get() : Collections.emptyList();
        } else {
            rapidRecapTransformedOpt = Optional.absent();
            slates = Collections.emptyList();
        }
        rapidRecapTransformedOpt.transform(builder.putRapidRecapPlaybackUrlsTransformation);
        builder.mSlates = slates;

        // Fill XRayMetadata
        final Optional<XRayFragmentBaseV2> xrayMetadataOpt = response.mXrayMetadata;
        // X-Ray metadata is still handed to the builder when it carries an error. Only the error
        // map and the warning show the failure.
        if (xrayMetadataOpt.isPresent()) {
            errorOpt = xrayMetadataOpt.get().mError;
            if (errorOpt.isPresent()) {
                errorsByResource.put(ResourceV2.XRayMetadata, errorOpt.get());
                DLog.warnf("XRayFragmentBaseV2 returned error %s. There's no XRayMetadata", errorOpt.get());
            }
        }
        xrayMetadataOpt.transform(builder.putXRayMetadata);

        // Fill playbackData
        response.mPlaybackData.transform(builder.putPlaybackData);

        // Fill SyeUrlResponse
        final Optional<SyeUrlResponse> syeUrlResponseOpt;
        if (response.mSyeUrlResponseV2.isPresent()) {
            errorOpt = response.mSyeUrlResponseV2.get().mError;
            if (errorOpt.isPresent()) {
                errorsByResource.put(ResourceV2.SyeUrlsV2, errorOpt.get());
                DLog.warnf("SyeUrlResponseV2 returned error %s playback will fallback to dash.", errorOpt.get());
            }
            SyeUrlResponseV2 syeUrlResponseV2 = response.mSyeUrlResponseV2.get();
            Objects.requireNonNull(syeUrlResponseV2);
            SyeUrlResponse syeUrlResponse = null;
            // A Sye error both records the error and prevents building a SyeUrlResponse, so
            // syeUrlResponseOpt ends up absent.
            if (!syeUrlResponseV2.mError.isPresent()) {
                // All four values are required. If any is missing, the section yields no
                // SyeUrlResponse, only a warning.
                if (syeUrlResponseV2.mCdns.isPresent() &&
                        syeUrlResponseV2.mStartTime.isPresent() &&
                        syeUrlResponseV2.mMaxBitrateBps.isPresent() &&
                        syeUrlResponseV2.mDuration.isPresent()) {
                    SyeUrlResponse.Builder syeUrlResponseBuilder = new SyeUrlResponse.Builder();
                    syeUrlResponseBuilder.listOfCdns = transformToSyeCdnList(syeUrlResponseV2.mCdns.get()).build();
                    syeUrlResponseBuilder.startTime = syeUrlResponseV2.mStartTime.get();
                    // The bitrate is read through intValue and then widened to long.
                    syeUrlResponseBuilder.maxBitrateBps = (long) syeUrlResponseV2.mMaxBitrateBps.get().intValue();
                    // The duration is converted to whole seconds with Joda's toStandardSeconds, so
                    // a duration of one minute thirty seconds gives 90. A period containing months
                    // or years cannot be converted this way and throws
                    // UnsupportedOperationException.
                    syeUrlResponseBuilder.duration =
                            (long) new Period(syeUrlResponseV2.mDuration.get()).toStandardSeconds().getSeconds();
                    syeUrlResponse = syeUrlResponseBuilder.build();
                } else {
                    DLog.warnf("SyeUrlResponseV2 %s transformToSyeUrlResponse returning null.", syeUrlResponseV2);
                }
            }
            syeUrlResponseOpt = Optional.fromNullable(syeUrlResponse);
        } else {
            syeUrlResponseOpt = Optional.absent();
        }
        syeUrlResponseOpt.transform(builder.putSyeUrlResponseTransformation);

        // Fill AuditPings
        final AuditPingsResponseV2 auditPingsResponseV2 = response.mAuditPings.orNull();
        // mAuditPings is set only when the section is present. A missing inner list gives an empty
        // list, and each ping copies its url and agency, either of which may be null.
        if (auditPingsResponseV2 != null) {
            Preconditions.checkNotNull(auditPingsResponseV2, "auditPingsV2Response");
            final ImmutableList<AuditPing> auditPings;
            final ImmutableList<AuditPingV2> auditPingV2List = auditPingsResponseV2.mAuditPings.orNull();
            if (auditPingV2List == null) {
                auditPings = ImmutableList.of();
            } else {
                ImmutableList.Builder<AuditPing> auditPingList = new ImmutableList.Builder<>();
                for (AuditPingV2 pingV2 : auditPingV2List) {
                    final AuditPing.Builder pingBuilder = new AuditPing.Builder();
                    pingBuilder.url = pingV2.mUrl.orNull();
                    pingBuilder.adReportingAgency = pingV2.mAdReportingAgency.orNull();
                    auditPingList.add(pingBuilder.build());
                }
                auditPings = auditPingList.build();
            }
            Preconditions.checkNotNull(auditPings, "auditPings");
            builder.mAuditPings = auditPings;

            // The error is checked after the pings are stored, so a result can hold both pings and
            // an audit ping error.
            final Prsv2Error auditPingsError = auditPingsResponseV2.mError.orNull();
            if (auditPingsError != null) {
                errorsByResource.put(ResourceV2.AuditPings, auditPingsError);
                DLog.warnf("AuditPings returned error %s. Will fail to report ads.", auditPingsError);
            }
        }

        // The map holds only sections that reported errors. It is empty when every section was
        // clean or absent.
        final ImmutableMap<ResourceV2, Prsv2Error> errors = errorsByResource.build();
        Objects.requireNonNull(errors);
        builder.mErrorsByResource = errors;

        return new PlaybackResourcesV2Wrapper(builder.build());
    }

    /**
     * Concatenates the per-CDN results in input order. A CDN that yields nothing adds nothing, and
     * an empty input list gives an empty builder.
     */
    private static ImmutableList.Builder<SyeCdn> transformToSyeCdnList(
            @Nonnull List<SyeCdnV2> syeCdnV2List) {
        ImmutableList.Builder<SyeCdn> syeCdns = new ImmutableList.Builder<>();
        for (SyeCdnV2 cdnV2 : syeCdnV2List) {
            syeCdns.addAll(transformToSyeCdnList(cdnV2).build());
        }
        return syeCdns;
    }

    /**
     * Emits one SyeCdn per frontend URL that has both a URL and a urlSetId, but only when the CDN
     * itself has a name, token and channelId. For example, a complete CDN with three frontend
     * URLs, one lacking urlSetId, gives two entries; a CDN without a token gives none and logs one
     * warning per URL.
     */
    private static ImmutableList.Builder<SyeCdn> transformToSyeCdnList(
            @Nonnull SyeCdnV2 cdnV2) {
        Objects.requireNonNull(cdnV2);
        ImmutableList.Builder<SyeCdn> syeCdns = new ImmutableList.Builder<>();
        // Returns an empty builder rather than null, so the caller's addAll needs no null check.
        if (!cdnV2.mFrontendUrls.isPresent()) {
            DLog.warnf("SyeCdnV2 %s transformToSyeCdnList returning null list", cdnV2);
            return syeCdns;
        }

        for (SyeFrontendUrl syeFrontendUrl : cdnV2.mFrontendUrls.get()) {
            if (syeFrontendUrl.frontendUrl.isPresent() &&
                    syeFrontendUrl.urlSetId.isPresent() &&
                    cdnV2.mName.isPresent() &&
                    cdnV2.mToken.isPresent() &&
                    cdnV2.mChannelId.isPresent()) {
                com.amazon.atvplaybackresource.SyeCdn.Builder syeCdnBuilder = new com.amazon.atvplaybackresource.SyeCdn.Builder();
                syeCdnBuilder.frontendUrl = syeFrontendUrl.frontendUrl.get();
                syeCdnBuilder.cdnName = cdnV2.mName.get();
                syeCdnBuilder.urlSetId = syeFrontendUrl.urlSetId.get();
                syeCdnBuilder.token = cdnV2.mToken.get();
                syeCdnBuilder.channelId = cdnV2.mChannelId.get();
                syeCdns.add(syeCdnBuilder.build());
            } else {
                DLog.warnf("SyeCdnV2 transformToSyeCdnList skipped frontendUrl %s", syeFrontendUrl);
            }
        }
        return syeCdns;
    }
}
