/*
 * Parses a playback resources JSON stream into the wire PlaybackResourcesResponse and turns it
 * into a PlaybackResourcesWrapper for playback code. If the response carries a top-level error,
 * the wrapper holds just that error. Otherwise parse checks the title rendition and the selected
 * entitlement, and builds AudioVideoUrls from the playback URL sets through
 * PlaybackUrlsTransformer and a FailoverManager. It also converts subtitles, forced narratives and
 * trickplay URLs, then packs these together with the pass-through Optionals into a
 * PlaybackResources. The constructor creates the wire parser and the three transformers, and parse
 * reuses them on every call.
 */
package com.amazon.avod.playbackresource;

import com.amazon.atv.cuepoint.CuepointPlaylist;
import com.amazon.atvplaybackresource.PRSException;
import com.amazon.atvplaybackresource.PRSOwnershipException;
import com.amazon.atvplaybackresource.PlayReadyLicense;
import com.amazon.atvplaybackresource.PlaybackResourcesResponse;
import com.amazon.atvplaybackresource.PlaybackSettings;
import com.amazon.atvplaybackresource.ResponseTitleRendition;
import com.amazon.atvplaybackresource.SelectedEntitlement;
import com.amazon.atvplaybackresource.SyeUrlResponse;
import com.amazon.atvplaybackresource.TrickplayUrlInfo;
import com.amazon.atvplaybackresource.TrickplayUrls;
import com.amazon.atvplaybackresource.TrickplayUrlsCdnSet;
import com.amazon.atvplaybackresource.types.EntitlementType;
import com.amazon.atvplaybackresource.widevine.WidevineLicenseResource;
import com.amazon.atvsubtitlepresets.GetPresetsOutput;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.AudioVideoUrlsBuilder;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.CuepointPlaylistTransformer;
import com.amazon.avod.content.urlvending.FailoverInfo;
import com.amazon.avod.content.urlvending.FailoverManager;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.content.urlvending.ReturnedTitleRendition;
import com.amazon.avod.core.Subtitle;
import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.xray.XRayFragmentBase;
import com.amazon.urlvending.AudioTrackMetadata;
import com.amazon.urlvending.PlaybackUrlSet;
import com.amazon.urlvending.PlaybackUrls;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * This class is responsible for transforming incoming {@link PlaybackResourcesResponse} wire types into
 * {@link PlaybackResources}, a data structure that our business-logic can better understand.
 */
public class PlaybackResourceParser implements JacksonJsonStreamParser {
    /**
     * The low-level parser that this class uses.
     */
    public final PlaybackResourcesResponse.Parser mPlaybackResourcesResponseParser;

    /**
     * The transformer for {@link Subtitle}s that this class uses.
     */
    public final SubtitleTransformer mSubtitleTransformer;

    /**
     * The transformer for {@link TrickplayUrls} that this class uses.
     */
    public final TrickplayUrlTransformer mTrickplayUrlTransformer;

    /**
     * The transformer for {@link PlaybackUrls} that this class uses.
     */
    public final PlaybackUrlsTransformer mPlaybackUrlsTransformer;

    /**
     * Builds its own collaborators rather than receiving them. The wire parser shares
     * JacksonCache.OBJECT_MAPPER.
     */
    public PlaybackResourceParser() {
        final PlaybackResourcesResponse.Parser playbackResourcesResponseParser =
                new PlaybackResourcesResponse.Parser(JacksonCache.OBJECT_MAPPER);
        final SubtitleTransformer subtitleTransformer = new SubtitleTransformer();
        final TrickplayUrlTransformer trickplayUrlTransformer = new TrickplayUrlTransformer();
        final PlaybackUrlsTransformer playbackUrlsTransformer = new PlaybackUrlsTransformer();
        mPlaybackResourcesResponseParser = Preconditions.checkNotNull(playbackResourcesResponseParser, "playbackResourcesResponseParser");
        mSubtitleTransformer = Preconditions.checkNotNull(subtitleTransformer, "subtitleTransformer");
        mTrickplayUrlTransformer = Preconditions.checkNotNull(trickplayUrlTransformer, "trickplayUrlTransformer");
        mPlaybackUrlsTransformer = Preconditions.checkNotNull(playbackUrlsTransformer, "playbackUrlsTransformer");
    }

    /**
     * Returns a PlaybackResourcesWrapper typed as Object to fit JacksonJsonStreamParser. It throws
     * JsonContractException when a response without an error lacks a title rendition or a selected
     * entitlement.
     */
    @Override
    public Object parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
        final PlaybackResourcesResponse playbackResourcesResponse = mPlaybackResourcesResponseParser.parse(jsonParser);
        final PlaybackResourcesWrapper playbackResourcesWrapper;
        // A top-level error short-circuits everything else: the wrapper holds only that error, and
        // no URLs, subtitles or licenses are read.
        if (playbackResourcesResponse.error.isPresent()) {
            playbackResourcesWrapper = new PlaybackResourcesWrapper(playbackResourcesResponse.error.get());
        } else {
            final ResponseTitleRendition responseTitleRendition = playbackResourcesResponse.returnedTitleRendition.orNull();

            // A missing rendition or entitlement rejects the whole response instead of producing
            // partial resources.
            if (responseTitleRendition == null) {
                throw new JsonContractException("No title rendition present");
            }

            final SelectedEntitlement selectedEntitlement = responseTitleRendition.selectedEntitlement.orNull();

            if (selectedEntitlement == null) {
                throw new JsonContractException("No entitlement info");
            }

            final Optional<EntitlementType> entitlementType = selectedEntitlement.entitlementType;

            // An absent errorsByResource becomes an empty map, so PlaybackResources always
            // receives a map.
            final ImmutableMap errorsByResource = playbackResourcesResponse.errorsByResource.isPresent()
                    ? playbackResourcesResponse.errorsByResource.get()
                    : ImmutableMap.of();

            AudioVideoUrls audioVideoUrls = null;
            // URLs are built only when playbackUrls is present. Otherwise audioVideoUrls stays
            // null and urls ends up absent.
            if (playbackResourcesResponse.playbackUrls.isPresent()) {
                try {
                    final PlaybackUrls playbackUrls = playbackResourcesResponse.playbackUrls.get();
                    // Missing cache keys become empty strings before the encode id is built.
                    final String cacheKey = playbackUrls.cacheKey.or("");
                    final String auxCacheKey = playbackUrls.auxCacheKey.or("");
                    // Guava Optional.get throws IllegalStateException when the value is absent. A
                    // missing default URL set id or URL set map therefore lands in the catch below
                    // instead of failing the whole parse.
                    final String defaultUrlSetId = playbackUrls.defaultUrlSetId.get();
                    final ImmutableMap<String, PlaybackUrlSet> urlSets = playbackUrls.urlSets.get();
                    // These three collections start empty, are filled in place by processUrlSets,
                    // and are then handed to the FailoverManager.
                    final HashMap<String, Map<FailoverType, FailoverInfo>> failoverInfoByUrlSetId = new HashMap<>();
                    final HashMap<String, ContentUrl> contentUrlsByUrlSetId = new HashMap<>();
                    final HashSet<String> urlSetIds = new HashSet<>();
                    // The rendition is converted here a second time, apart from the checks above,
                    // because the URL sets, encode id and builder need the converted title id and
                    // content id.
                    final ReturnedTitleRendition transformedTitleRendition =
                            mPlaybackUrlsTransformer.mReturnedTitleRenditionTransformer.transform(playbackResourcesResponse.returnedTitleRendition);
                    mPlaybackUrlsTransformer.processUrlSets(urlSets.values(), failoverInfoByUrlSetId, contentUrlsByUrlSetId,
                            urlSetIds, transformedTitleRendition.getTitleId());

                    // An absent track list becomes an empty list. The converter is given the
                    // default audio track id (or an empty string) and the total track count.
                    final ImmutableList<AudioTrackMetadata> audioTracks = playbackUrls.audioTracks.isPresent()
                            ? playbackUrls.audioTracks.get()
                            : ImmutableList.<AudioTrackMetadata>of();
                    // Converts the wire audio tracks and drops the ones that could not be converted.
                    final ImmutableList audioTrackMetadataList = FluentIterable.from(audioTracks)
                            .transform(new PlaybackUrlsTransformer.WireTypeToAudioTrackMetadata(
                                    playbackUrls.defaultAudioTrackId.or(""), audioTracks.size()))
                            .filter(Predicates.notNull())
                            .toList();

                    // The encode id combines the converted content id with both cache keys.
                    final String encodeId = mPlaybackUrlsTransformer.constructEncodeId(transformedTitleRendition.getContentId(),
                            cacheKey, auxCacheKey);
                    final FailoverManager failoverManager =
                            new FailoverManager(defaultUrlSetId, contentUrlsByUrlSetId, failoverInfoByUrlSetId, urlSetIds);
                    // The manager orders the content URLs for seamless failover, starting from
                    // defaultUrlSetId.
                    final ImmutableList<ContentUrl> contentUrls = failoverManager.getOrderedContentUrlListForSeamlessFailovers();
                    final Map<String, String> playbackSettingsOverride =
                            mPlaybackUrlsTransformer.mPlaybackSettingsTransformer.transform(playbackResourcesResponse.playbackSettings.orNull());

                    // With no content URLs, nothing is built and urls stays absent, even though
                    // the URL sets were processed.
                    if (!contentUrls.isEmpty()) {
                        final AudioVideoUrlsBuilder audioVideoUrlsBuilder = new AudioVideoUrlsBuilder();
                        audioVideoUrlsBuilder.setContentUrls(contentUrls);
                        audioVideoUrlsBuilder.setAudioTrackMetadataList(audioTrackMetadataList);
                        audioVideoUrlsBuilder.mEncodeId = encodeId;
                        audioVideoUrlsBuilder.setPlaybackSettingsOverride(playbackSettingsOverride);
                        audioVideoUrlsBuilder.mFailoverManager = failoverManager;
                        audioVideoUrlsBuilder.mReturnedTitleRendition = transformedTitleRendition;
                        audioVideoUrlsBuilder.mCuepointPlaylistInfo =
                                CuepointPlaylistTransformer.transform(playbackResourcesResponse.cuepointPlaylist);
                        audioVideoUrlsBuilder.mAuxCacheKey = auxCacheKey;
                        audioVideoUrls = audioVideoUrlsBuilder.build();
                    }
                } catch (final IllegalStateException e) {
                    DLog.exceptionf(e, "Unable to transform PlaybackUrls response to AudioVideoUrls");
                    audioVideoUrls = null;
                }
            }

            // This branch runs only when error.isPresent() was false, so the error passed to
            // PlaybackResources is always absent.
            final Optional<PRSException> error = playbackResourcesResponse.error;
            // The same transformer handles both lists. The boolean marks which entries are forced
            // narratives: false for subtitle URLs, true for forced narratives.
            final ImmutableList<Subtitle> subtitleUrls =
                    mSubtitleTransformer.transform(playbackResourcesResponse.subtitleUrls, false);
            final ImmutableList<Subtitle> forcedNarratives =
                    mSubtitleTransformer.transform(playbackResourcesResponse.forcedNarratives, true);

            final Optional<TrickplayUrls> trickplayUrlsResponse = playbackResourcesResponse.trickplayUrls;
            // Null stands for "no CDN sets" when either trickplayUrls or its CDN set list is
            // absent. Both cases lead to an empty multimap.
            final ImmutableList<TrickplayUrlsCdnSet> trickplayUrlsCdnSets = trickplayUrlsResponse.isPresent()
                    ? trickplayUrlsResponse.get().trickplayUrlsCdnSets.orNull()
                    : null;
            final ImmutableListMultimap<String, String> trickplayUrls;
            if (trickplayUrlsCdnSets == null) {
                trickplayUrls = ImmutableListMultimap.of();
            } else {
                // Collects the trickplay URLs of every CDN set, keyed by resolution.
                final ImmutableListMultimap.Builder<String, String> trickplayUrlsBuilder = ImmutableListMultimap.builder();
                // CDN sets without an info list are skipped, and entries missing a resolution or a
                // URL are dropped. The same resolution in several sets keeps every URL in
                // encounter order. For example, two sets that each give a URL for one resolution
                // map that key to two URLs, first set first.
                for (final TrickplayUrlsCdnSet trickplayUrlsCdnSet : trickplayUrlsCdnSets) {
                    if (!trickplayUrlsCdnSet.trickplayUrlInfoList.isPresent()) {
                        continue;
                    }
                    for (final TrickplayUrlInfo trickplayUrlInfo : trickplayUrlsCdnSet.trickplayUrlInfoList.get()) {
                        if (trickplayUrlInfo.resolution.isPresent() && trickplayUrlInfo.url.isPresent()) {
                            trickplayUrlsBuilder.put(trickplayUrlInfo.resolution.get(), trickplayUrlInfo.url.get());
                        }
                    }
                }
                trickplayUrls = trickplayUrlsBuilder.build();
            }

            // Authorization fails when the entitlement carries a rights exception or when the
            // error is a PRSOwnershipException. For example, a present rightsException yields
            // authorized false, even though URLs may still have been built.
            final boolean authorized =
                    !((playbackResourcesResponse.error.orNull() instanceof PRSOwnershipException)
                    || selectedEntitlement.rightsException.isPresent());
            final Optional<GetPresetsOutput> subtitlePresets = playbackResourcesResponse.subtitlePresets;
            final Optional<CuepointPlaylist> cuepointPlaylist = playbackResourcesResponse.cuepointPlaylist;
            // Absent when URL building was skipped, found no content URLs, or hit an
            // IllegalStateException.
            final Optional<AudioVideoUrls> urls = Optional.fromNullable(audioVideoUrls);
            final Optional<PlayReadyLicense> playReadyLicense = playbackResourcesResponse.playReadyLicense;
            final Optional<WidevineLicenseResource> widevine2License = playbackResourcesResponse.widevine2License;
            final Optional<SyeUrlResponse> syeUrlsV2 = playbackResourcesResponse.syeUrlsV2;
            final Optional<PlaybackSettings> playbackSettings = playbackResourcesResponse.playbackSettings;
            final Optional<ResponseTitleRendition> returnedTitleRendition = playbackResourcesResponse.returnedTitleRendition;
            final Optional<XRayFragmentBase> xrayMetadata = playbackResourcesResponse.xrayMetadata;
            // The argument order must match the PlaybackResources constructor. Licenses, presets,
            // cuepoints, settings and X-Ray metadata pass through as the wire Optionals without
            // conversion.
            final PlaybackResources playbackResources = new PlaybackResources(
                    entitlementType,
                    error,
                    subtitleUrls,
                    forcedNarratives,
                    trickplayUrls,
                    authorized,
                    subtitlePresets,
                    cuepointPlaylist,
                    urls,
                    playReadyLicense,
                    widevine2License,
                    syeUrlsV2,
                    playbackSettings,
                    errorsByResource,
                    returnedTitleRendition,
                    xrayMetadata);

            // The success wrapper holds the assembled resources, in contrast to the error-only
            // wrapper built above.
            playbackResourcesWrapper = new PlaybackResourcesWrapper(playbackResources);
        }
        return playbackResourcesWrapper;
    }
}
