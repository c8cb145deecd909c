/*
 * Builds an AudioVideoUrls from a live playback response. transform unwraps the URL sets, and
 * processUrlSets turns each set into a ContentUrl plus a per-type FailoverInfo map, both keyed by
 * the set's urlSetId. A FailoverManager then orders those content URLs for seamless failover. The
 * ordered list, the settings overrides, an encode id built from the cache key, the session token
 * and the validation flag go into an AudioVideoUrlsBuilder. A required Optional that is absent
 * throws IllegalStateException from Optional.get; transform catches it and returns null, as it
 * also does when the ordered list is empty.
 */
package com.amazon.avod.playbackresource;

import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.AudioVideoUrlsBuilder;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContiguityType;
import com.amazon.avod.content.urlvending.CuepointPlaylistTransformer;
import com.amazon.avod.content.urlvending.FailoverInfo;
import com.amazon.avod.content.urlvending.FailoverManager;
import com.amazon.avod.content.urlvending.FailoverMode;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.content.urlvending.FragmentRepresentation;
import com.amazon.avod.content.urlvending.SubtitleRepresentation;
import com.amazon.avod.http.HttpRequestConfig;
import com.amazon.avod.playbackresourcev2.LivePlaybackResourcesSessionResponse;
import com.amazon.avod.playbackresourcev2.LivePlaybackUrls;
import com.amazon.avod.playbackresourcev2.PlaybackSettings;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.urlvending.AudioTrackMetadata;
import com.amazon.urlvending.Failover;
import com.amazon.urlvending.ManifestUrl;
import com.amazon.urlvending.PlaybackUrlSet;
import com.amazon.urlvending.Urls;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;

/**
 * Transforms a {@link LivePlaybackUrls} to {@link AudioVideoUrls}
 */
public class PlaybackUrlsTransformer {

    public final ReturnedTitleRenditionTransformer mReturnedTitleRenditionTransformer;
    public final PlaybackSettingsTransformer mPlaybackSettingsTransformer;
    public final HttpRequestConfig mHttpRequestConfig;
    /**
     * Single-thread executor built in the constructor, whose core thread may expire after 500 ms
     * idle.
     */
    public final ExecutorService mExecutorService;

    public PlaybackUrlsTransformer() {
        final ReturnedTitleRenditionTransformer returnedTitleRenditionTransformer = new ReturnedTitleRenditionTransformer();
        final PlaybackSettingsTransformer playbackSettingsTransformer = new PlaybackSettingsTransformer();
        final HttpRequestConfig httpRequestConfig = HttpRequestConfig.SingletonHolder.INSTANCE;
        final ExecutorBuilder executorBuilder = ExecutorBuilder.newBuilderFor(PlaybackUrlsTransformer.class);
        // One pool thread; because core expiry is allowed below, that thread can end after 500 ms
        // without work rather than staying alive.
        executorBuilder.withFixedThreadPoolSize(1);
        executorBuilder.mCoreThreadExpiryTime = 500L;
        executorBuilder.mCoreThreadExpiryTimeUnit = TimeUnit.MILLISECONDS;
        executorBuilder.mAllowCoreThreadExpiry = true;
        final ExecutorService executorService = executorBuilder.build();
        // constructed but not retained
        new CuepointPlaylistTransformer();
        mReturnedTitleRenditionTransformer = Preconditions.checkNotNull(returnedTitleRenditionTransformer, "returnedTitleRenditionTransformer");
        mPlaybackSettingsTransformer = Preconditions.checkNotNull(playbackSettingsTransformer, "playbackSettingsTransformer");
        mHttpRequestConfig = Preconditions.checkNotNull(httpRequestConfig, "httpRequestConfig");
        mExecutorService = Preconditions.checkNotNull(executorService, "executorService");
    }

    /**
     * Joins the prefix, "_" + id and "_" + defaultId, leaving out any null part. It returns null
     * only when both baseEncodeId and id are null, even if defaultId is set. Example: ("base",
     * "x", null) gives "base_x", and (null, "k", "t") gives "_k_t".
     */
    @Nullable
    public final String constructEncodeId(final String baseEncodeId,
                                          final String id,
                                          final String defaultId) {
        final String encodeId;
        if (baseEncodeId != null || id != null) {
            final String idPrefix = (baseEncodeId == null) ? "" : baseEncodeId;
            final String idSuffix = (id == null) ? "" : "_" + id;
            final String drmSuffix = (defaultId == null) ? "" : "_" + defaultId;
            encodeId = String.format(Locale.US, "%s%s%s", idPrefix, idSuffix, drmSuffix);
        } else {
            encodeId = null;
        }
        return encodeId;
    }

    /**
     * Fills the three caller-owned collections in place, one entry per URL set keyed by its
     * urlSetId; a later set with the same id overwrites the earlier entries. The failover map,
     * urlSetId, urls, manifest, manifest url, failover mode and failover target id are all read
     * with get(), so any absent one throws IllegalStateException. Nothing is rolled back, so sets
     * handled before the throw stay in the collections.
     */
    public final void processUrlSets(@Nonnull final ImmutableCollection<PlaybackUrlSet> playbackUrlSets,
                                     @Nonnull final Map<String, Map<FailoverType, FailoverInfo>> urlSetIdToFailoverInfoMap,
                                     @Nonnull final Map<String, ContentUrl> urlSetIdToContentUrlMap,
                                     @Nonnull final Set<String> allAvailableOrigins,
                                     @Nonnull final String titleId) {
        Preconditions.checkNotNull(playbackUrlSets, "playbackUrlSets");
        Preconditions.checkNotNull(urlSetIdToFailoverInfoMap, "urlSetIdToFailoverInfoMap");
        Preconditions.checkNotNull(urlSetIdToContentUrlMap, "urlSetIdToContentUrlMap");
        Preconditions.checkNotNull(allAvailableOrigins, "allAvailableOrigins");
        Preconditions.checkNotNull(titleId, "titleId");

        for (final PlaybackUrlSet playbackUrlSet : playbackUrlSets) {
            // Built fresh for each set and stored under that set's urlSetId at the end of the loop
            // body.
            final Map<FailoverType, FailoverInfo> encodeIdFailoverInfoMap = Maps.newHashMap();

            //Iterate through the failover map, constructing the appropriate FailoverInfo object
            //for each failover type.
            final ImmutableMap<String, Failover> failoverTypeToFailoverInfoMap = playbackUrlSet.failover.get();
            for (final Entry<String, Failover> failoverTypeAndFailoverInfo : failoverTypeToFailoverInfoMap.entrySet()) {
                final String failoverTypeString = failoverTypeAndFailoverInfo.getKey();
                final Failover failoverInfo = failoverTypeAndFailoverInfo.getValue();
                // The mode string is required; an absent mode throws IllegalStateException before
                // any FailoverInfo is stored for this set.
                final FailoverMode failoverMode = FailoverMode.fromModeString(failoverInfo.mode.get());

                final String failoverToUrlSetId = failoverInfo.urlSetId.get();

                final FailoverInfo failoverInfoInternal = new FailoverInfo(failoverToUrlSetId, failoverMode);
                encodeIdFailoverInfoMap.put(FailoverType.forValue(failoverTypeString), failoverInfoInternal);
            }

            final String urlSetId = playbackUrlSet.urlSetId.get();
            final Urls urls = playbackUrlSet.urls.get();
            final ManifestUrl manifestUrl = urls.manifest.get();
            final String cdnId = manifestUrl.cdn.or("");
            final String playbackEnvelopeType = manifestUrl.drm.or("");
            final String streamingTechnology = manifestUrl.streamingTechnology.or("");
            // The manifest URL, held in startPosition, is required and becomes the first
            // ContentUrl argument.
            final String startPosition = manifestUrl.url.get();

            final String originalAdsTrackingEndpoint = urls.adsTrackingEndpoint.orNull();
            @Nullable
            String adsTrackingEndpoint = originalAdsTrackingEndpoint;
            // Only a present endpoint is rewritten; an absent one stays null in the ContentUrl.
            if (originalAdsTrackingEndpoint != null) {
                adsTrackingEndpoint = addTitleIdToAdsEndpointUrlIfMissing(originalAdsTrackingEndpoint, titleId);
            }
            final long duration = manifestUrl.duration.or(0L);
            final String startTimeIso = manifestUrl.startTime.or("");

            // The pattern has no zone or fraction field, so the text is read as UTC wall time.
            // DateFormat.parse reads only the leading part it matches, so trailing text after the
            // seconds is ignored.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // -1 marks a missing or unparsable start time for ContentUrl.
            long absoluteStartTimeInMs = -1L;
            if (!startTimeIso.isEmpty()) {
                try {
                    final Date startTime = sdf.parse(startTimeIso);
                    absoluteStartTimeInMs = startTime.getTime();
                } catch (ParseException e) {
                    DLog.warnf("Cannot get time from string %s. Using -1 to indicate no "
                            + "start time", startTimeIso);
                }
            }
            final String contiguityType = manifestUrl.contiguityType.or("");
            final String fragmentRepresentation = manifestUrl.fragmentRepresentation.or("");
            final String subtitleRepresentation = manifestUrl.subtitleRepresentation.or("");
            final String streamId = manifestUrl.livePlaybackStreamId.or("");
            final String origin = manifestUrl.origin.or("");

            final ContentUrl contentUrl = new ContentUrl(
                    startPosition,
                    urlSetId,
                    cdnId,
                    playbackEnvelopeType,
                    streamingTechnology,
                    adsTrackingEndpoint,
                    ContiguityType.forValue(contiguityType),
                    FragmentRepresentation.forValue(fragmentRepresentation),
                    SubtitleRepresentation.forValue(subtitleRepresentation),
                    streamId,
                    duration,
                    absoluteStartTimeInMs,
                    origin);

            // streamId comes from or(""), so it is non-null and each set adds one id; the set
            // keeps equal ids once.
            if (streamId != null) {
                allAvailableOrigins.add(streamId);
            }
            // Both maps use the same urlSetId, so a content URL and its failover targets share a
            // key.
            urlSetIdToContentUrlMap.put(urlSetId, contentUrl);
            urlSetIdToFailoverInfoMap.put(urlSetId, encodeIdFailoverInfoMap);
        }
    }

    // Appends the titleId query parameter to the ads tracking endpoint unless it is already present
    private static String addTitleIdToAdsEndpointUrlIfMissing(final String endpoint, final String titleId) {
        Preconditions.checkNotNull(endpoint, "adsTrackingEndpoint");
        Preconditions.checkNotNull(titleId, "titleId");
        // HttpUrl.parse returns null for text that is not an http or https URL, and the endpoint
        // is then returned unchanged.
        final HttpUrl url = HttpUrl.parse(endpoint);
        if (url == null) {
            DLog.warnf("Failed to create url from adsTrackingEndpoint %s", endpoint);
            return endpoint;
        }
        // Any existing titleId parameter, whatever its value, leaves the endpoint untouched.
        if (url.queryParameter("titleId") != null) {
            DLog.warnf("Url already contains title id - %s", endpoint);
            return endpoint;
        }
        // Appends the parameter after any existing query; for example, a query a=1 with titleId T
        // becomes a=1&titleId=T, with the value percent-encoded by the builder.
        return url.newBuilder()
                .addQueryParameter("titleId", titleId)
                .build()
                .toString();
    }

    /**
     * Returns null in two cases: when a required field is absent (the caught
     * IllegalStateException) and when the failover manager yields no content URLs. The live URLs
     * Optional must be present, as must its default url set id and its url set list. Exceptions
     * other than IllegalStateException propagate to the caller.
     */
    @Nullable
    public AudioVideoUrls transform(@Nonnull final Optional<LivePlaybackUrls> livePlaybackUrlsOptional,
                                    @Nonnull final Optional<PlaybackSettings> playbackSettingsOptional,
                                    @Nonnull final Optional<LivePlaybackResourcesSessionResponse> livePlaybackResourcesSessionResponseOptional,
                                    @Nonnull final String titleId,
                                    final boolean isFromValidationEndpoint) {
        final AudioVideoUrls audioVideoUrls;
        try {
            final LivePlaybackUrls livePlaybackUrls = livePlaybackUrlsOptional.get();

            final String cacheKey = livePlaybackUrls.mCacheKey.or("");
            final String defaultEncodeId = livePlaybackUrls.mDefaultUrlSetId.get();

            final ImmutableList<PlaybackUrlSet> playbackUrlSets = livePlaybackUrls.mUrlSets.get();

            // Keyed by urlSetId as processUrlSets fills it.
            final Map<String, ContentUrl> encodeIdContentUrlMap = Maps.newHashMap();
            final Map<String, Map<FailoverType, FailoverInfo>> urlSetIdFailoverInfoMap = Maps.newHashMap();
            final Set<String> allAvailableOrigins = Sets.newHashSet();

            processUrlSets(playbackUrlSets, urlSetIdFailoverInfoMap, encodeIdContentUrlMap, allAvailableOrigins, titleId);

            final String defaultAudioTrackId = "";

            // no audio tracks are taken from the live response
            final ImmutableList<AudioTrackMetadata> audioTracks = ImmutableList.of();
            // audioTracks is empty, so the mapper never runs and the resulting list is empty; with
            // a single track the mapper would mark it as default.
            final ImmutableList<com.amazon.avod.content.urlvending.AudioTrackMetadata> audioTrackMetadataList = ImmutableList
                    .copyOf(Iterables.filter(FluentIterable.from(audioTracks)
                            .transform(new WireTypeToAudioTrackMetadata(defaultAudioTrackId, audioTracks.size())), Predicates.notNull()));

            final String sessionToken = "";
            // baseEncodeId is null but cacheKey is non-null because of or(""), so the result is
            // never null and starts with "_" and the cache key.
            final String encodeId = constructEncodeId(null, cacheKey, sessionToken);

            // The default url set id from the response is handed to the manager together with both
            // maps and the collected stream ids.
            final FailoverManager failoverManager = new FailoverManager(defaultEncodeId, encodeIdContentUrlMap, urlSetIdFailoverInfoMap, allAvailableOrigins);
            final ImmutableList<ContentUrl> dashContentUrlList = failoverManager.getOrderedContentUrlListForSeamlessFailovers();
            // orNull passes null to the settings transformer when no settings were sent.
            final Map<String, String> playbackSettingsOverride = mPlaybackSettingsTransformer.transform(playbackSettingsOptional.orNull());
            // An empty ordered list means no playable URL, and the method returns null instead of
            // building.
            if (!dashContentUrlList.isEmpty()) {
                final AudioVideoUrlsBuilder audioVideoUrlsBuilder = new AudioVideoUrlsBuilder();
                audioVideoUrlsBuilder.setContentUrls(dashContentUrlList);
                audioVideoUrlsBuilder.setAudioTrackMetadataList(audioTrackMetadataList);
                audioVideoUrlsBuilder.mEncodeId = encodeId;
                audioVideoUrlsBuilder.setPlaybackSettingsOverride(playbackSettingsOverride);
                audioVideoUrlsBuilder.mFailoverManager = failoverManager;
                audioVideoUrlsBuilder.mCuepointPlaylistInfo = CuepointPlaylistTransformer.transform(Optional.absent());
                audioVideoUrlsBuilder.mAuxCacheKey = "";
                // A present response maps to its mToken Optional and an absent one to absent; or()
                // flattens the nested Optional, and orNull yields the token or null.
                audioVideoUrlsBuilder.mSessionToken = livePlaybackResourcesSessionResponseOptional.transform(new Function<LivePlaybackResourcesSessionResponse, Optional<String>>() {
                    @Override
                    public Optional<String> apply(final LivePlaybackResourcesSessionResponse livePlaybackResourcesSessionResponse) {
                        return livePlaybackResourcesSessionResponse.mToken;
                    }
                }).or(Optional.<String>absent()).orNull();
                audioVideoUrlsBuilder.mIsFromValidationEndpoint = isFromValidationEndpoint;
                audioVideoUrls = audioVideoUrlsBuilder.build();
            } else {
                audioVideoUrls = null;
            }
        } catch (final IllegalStateException e) {
            DLog.exceptionf(e, "Unable to transform PlaybackUrls response to AudioVideoUrls");
            return null;
        }
        return audioVideoUrls;
    }

    /**
     * Maps a wire audio track to the internal type. Absent strings become "", and isDefault is
     * decided from the list length and the default id given at construction.
     */
    public static class WireTypeToAudioTrackMetadata implements Function<AudioTrackMetadata, com.amazon.avod.content.urlvending.AudioTrackMetadata> {
        public final String mDefaultAudioTrackId;
        public final int mAudioTrackMetadataListLength;

        public WireTypeToAudioTrackMetadata(final String defaultAudioTrackId, final int audioTrackMetadataListLength) {
            mDefaultAudioTrackId = defaultAudioTrackId;
            mAudioTrackMetadataListLength = audioTrackMetadataListLength;
        }

        @Nullable
        @Override
        public com.amazon.avod.content.urlvending.AudioTrackMetadata apply(@Nonnull final AudioTrackMetadata input) {
            Preconditions.checkNotNull(input, "item from ImmutableList should not be null");
            final String audioTrackId = input.audioTrackId.or("");
            final String trackGroupId = input.trackGroupId.or("");
            final String displayName = input.displayName.or("");
            final String languageCode = input.languageCode.or("");
            final String trackIdForDefaultCheck = input.audioTrackId.or("");
            // a track is the default when it is the only one or matches the default track id
            final boolean isDefault;
            // Examples: with a length of 1 the track is default whatever its id. With a length of
            // 3 and default id "en", track "en" is default and "fr" is not. When either id is
            // empty, the track is not default.
            if (mAudioTrackMetadataListLength == 1) {
                isDefault = true;
            } else if (!mDefaultAudioTrackId.isEmpty() && !trackIdForDefaultCheck.isEmpty()) {
                isDefault = trackIdForDefaultCheck.equals(mDefaultAudioTrackId);
            } else {
                isDefault = false;
            }
            final String audioSubtype = input.audioSubtype.or("");
            final String index = input.index.or("");
            return new com.amazon.avod.content.urlvending.AudioTrackMetadata(audioTrackId, trackGroupId, displayName,
                    languageCode, isDefault, audioSubtype, index);
        }
    }
}
