/*
 * Routes audio/video URL requests for playback sessions, adding rights checks and cache clean-up
 * around a wrapped fetcher that does the actual fetching. Non-streaming and trailer requests pass
 * straight through; streaming ones go through makeServiceCall, which asks for a CONTENT_CACHE
 * session until mPlaybackLaunched is set and a STREAMING one after. makeServiceCall posts a single
 * PlaybackRightsValidatedEvent, guarded by mHaveValidated. validate may only run once
 * mPlaybackLaunched is true, and it returns early once that event has gone out. Otherwise it
 * fetches again as STREAMING and evicts cached content when the encode ID or the entitlement has
 * changed.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.config.PlaybackResourcesV2Config;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.service.cache.ForwardingPlayerResourcesCache;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.event.PlaybackRightsValidatedEvent;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playbackresource.PlaybackResourceConfig;
import com.amazon.avod.pmet.WhisperCacheMetrics;
import com.amazon.avod.util.DLog;
import com.amazon.video.sdk.player.PlaybackEnvelope;
import com.amazon.video.sdk.player.PlaybackEnvelopeValidator;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wraps a {@link ContentUrlFetcher} and decides how calls for audio/video URLs are routed,
 * depending on the session type and on whether playback has already launched.
 */
public class AVODContentUrlPolicyManager implements ContentUrlFetcher {

    /**
     * Every request that needs URLs ends up here, whether directly or through makeServiceCall;
     * this class only chooses the session type and reacts to the result.
     */
    public final ContentUrlFetcher mUrlFetcher;
    public final PlaybackEventTransport mEventBus;
    public final VideoCacheManager mCacheManager;
    public final PlaybackEnvelopeValidator mPlaybackEnvelopeValidator;
    public final PlaybackResourcesV2Config mPlaybackResourcesV2Config;
    public final PlaybackResourceConfig mPlaybackResourceConfig;

    /**
     * Whether playback has launched; {@link #validate} must not be called before this is set.
     */
    public final AtomicBoolean mPlaybackLaunched = new AtomicBoolean(false);
    /**
     * Set by the first makeServiceCall that logs rights; after that, validate returns at once and
     * no further rights event is posted.
     */
    public final AtomicBoolean mHaveValidated = new AtomicBoolean(false);

    /**
     * Each dependency is checked with Preconditions.checkNotNull, so passing null throws
     * NullPointerException with the parameter name as the message.
     */
    public AVODContentUrlPolicyManager(@Nonnull final ContentUrlFetcher urlFetcher,
                                       @Nonnull final PlaybackEventTransport eventBus,
                                       @Nonnull final VideoCacheManager cacheManager,
                                       @Nonnull final PlaybackEnvelopeValidator playbackEnvelopeValidator,
                                       @Nonnull final PlaybackResourcesV2Config playbackResourcesV2Config,
                                       @Nonnull final PlaybackResourceConfig playbackResourceConfig) {
        mUrlFetcher = Preconditions.checkNotNull(urlFetcher, "urlFetcher");
        mEventBus = Preconditions.checkNotNull(eventBus, "eventBus");
        mCacheManager = Preconditions.checkNotNull(cacheManager, "cacheManager");
        mPlaybackEnvelopeValidator = Preconditions.checkNotNull(playbackEnvelopeValidator, "playbackEnvelopeValidator");
        mPlaybackResourcesV2Config = Preconditions.checkNotNull(playbackResourcesV2Config, "playbackResourcesV2Config");
        mPlaybackResourceConfig = Preconditions.checkNotNull(playbackResourceConfig, "playbackResourceConfig");
    }

    /*
     * Streaming, non-trailer requests go through makeServiceCall; all other requests are passed
     * straight to the wrapped fetcher.
     */
    @Nonnull
    @Override
    public AudioVideoUrls getAudioVideoUrls(@Nonnull final VideoSpecification videoSpec,
                                            @Nonnull final Map<String, String> supportedResources,
                                            @Nonnull final ContentSessionType sessionType,
                                            @Nullable final String oldUrlTransition,
                                            @Nonnull final PlaybackEventReporter playerStateReportHelper,
                                            @Nonnull final RendererSchemeType rendererSchemeType,
                                            @Nonnull final RendererScheme rendererScheme,
                                            final boolean usePrefetchedSession) throws ContentException {
        // For example, a DOWNLOAD-style session or any trailer skips the launch-state logic, the
        // load-shed retry and the rights event entirely.
        if (sessionType != ContentSessionType.STREAMING || videoSpec.isTrailer()) {
            return mUrlFetcher.getAudioVideoUrls(videoSpec, supportedResources, sessionType, oldUrlTransition,
                    playerStateReportHelper, rendererSchemeType, rendererScheme, usePrefetchedSession);
        }

        // Live streams have no cache, so they always stream.
        // Before playback launches the data is fetched just for caching purposes, so the call is made as CONTENT_CACHE.
        final ContentSessionType initialSessionType = (!videoSpec.isLiveStream() && !mPlaybackLaunched.get()) ?
                ContentSessionType.CONTENT_CACHE : ContentSessionType.STREAMING;

        // The session type was chosen from the launch flag read just before this call, so it can
        // differ from the flag's value once the call fails.
        try {
            return makeServiceCall(videoSpec, supportedResources, initialSessionType, oldUrlTransition, playerStateReportHelper,
                    rendererSchemeType, rendererScheme, usePrefetchedSession);
        } catch (final ContentException contentException) {
            // A load-shed error before launch is rethrown, because the call was only filling the
            // cache; after launch, playback needs the URLs, so it tries once more.
            if (contentException.getErrorCode() == ContentException.ContentError.SERVICE_CALL_LOAD_SHED
                    && mPlaybackLaunched.get()) {
                DLog.warnf("Detected service call load-shed error after playback launched; retrying: %s", contentException);
                // The retry is always STREAMING and is not wrapped in a try, so a second failure
                // of any kind reaches the caller. Example: launch happens while the CONTENT_CACHE
                // call is in flight and that call is load-shed, so this STREAMING call is the one
                // made on the player's behalf.
                return makeServiceCall(videoSpec, supportedResources, ContentSessionType.STREAMING, oldUrlTransition,
                        playerStateReportHelper, rendererSchemeType, rendererScheme, usePrefetchedSession);
            }

            // Errors other than load-shed, and any load-shed before launch, are rethrown
            // unchanged.
            throw contentException;
        }
    }

    /**
     * Fetches through the wrapped fetcher, then decides whether this result counts as a rights
     * check. It is shared by getAudioVideoUrls and validate, so both paths feed the same one-shot
     * mHaveValidated flag.
     */
    @Nonnull
    public final AudioVideoUrls makeServiceCall(@Nonnull final VideoSpecification videoSpec,
                                                @Nonnull final Map<String, String> supportedResources,
                                                @Nonnull final ContentSessionType sessionType,
                                                @Nullable final String oldUrlTransition,
                                                @Nonnull final PlaybackEventReporter playerStateReportHelper,
                                                @Nonnull final RendererSchemeType rendererSchemeType,
                                                @Nonnull final RendererScheme rendererScheme,
                                                final boolean usePrefetchedSession) throws ContentException {
        final AudioVideoUrls audioVideoUrls = mUrlFetcher.getAudioVideoUrls(videoSpec, supportedResources, sessionType, oldUrlTransition,
                playerStateReportHelper, rendererSchemeType, rendererScheme, usePrefetchedSession);

        // Rights are logged only for STREAMING calls, and only when the PRS v2 service is not in
        // use for this envelope and content type, or when a prefetched session was used. Example:
        // a STREAMING call with v2 enabled and usePrefetchedSession false logs nothing; validate
        // passes true, so its call always qualifies.
        final boolean shouldLogRights = sessionType == ContentSessionType.STREAMING &&
                (!mPlaybackResourcesV2Config.shouldCallPrsV2Service(videoSpec.mPlaybackEnvelope, videoSpec.mContentType)
                        || usePrefetchedSession);

        if (shouldLogRights) {
            // Reads the session ID from the first content URL entry, so a result that qualifies
            // for logging is expected to hold at least one entry.
            final String sessionId = audioVideoUrls.mContentUrls.get(0).sessionId;
            final String sentAuthToken = audioVideoUrls.mSessionToken;

            // only send the 1st time
            if (!mHaveValidated.getAndSet(true)) {
                // getAndSet makes the check and the marking a single atomic step, so concurrent
                // calls post the event at most once between them.
                mEventBus.postEvent(new PlaybackRightsValidatedEvent(sessionId, sentAuthToken));
            }
        }
        return audioVideoUrls;
    }

    /**
     * Re-checks playback rights for the session after launch. As a side effect it may evict cached
     * content, post a retriable error, or throw ENTITLEMENT_CONFLICT.
     */
    public void validate(@Nonnull final ContentSession session,
                         @Nonnull final Map<String, String> supportedResources,
                         @Nullable final String playbackSessionId,
                         @Nonnull final PlaybackEventReporter playerStateReportHelper,
                         @Nonnull final RendererSchemeType rendererSchemeType,
                         @Nonnull final RendererScheme rendererScheme) throws MediaException {
        // Throws IllegalStateException when called before mPlaybackLaunched is true.
        Preconditions.checkState(mPlaybackLaunched.get(), "validate should not be called before notifyPlaybackLaunched.");

        // If a rights event was already posted, whether from getAudioVideoUrls or an earlier
        // validate, nothing more is checked.
        if (mHaveValidated.get()) {
            return;
        }
        final ContentSessionContext context = session.getContext();

        final ContentSessionType sessionType = context.mSessionType;
        final VideoSpecification videoSpec = context.mVideoSpec;

        final boolean isStreamingSession = ContentSessionType.isStreamingSession(sessionType);
        final boolean isNonTrailer = !videoSpec.isTrailer();
        final boolean callPrsV2Service = mPlaybackResourcesV2Config.shouldCallPrsV2Service(videoSpec.mPlaybackEnvelope, videoSpec.mContentType);
        // Non-live content is always checked; live content only for LIVE_CACHE sessions or when
        // PRS v2 applies. Example: a live STREAMING session with v2 off gives false, so validate
        // does nothing.
        final boolean shouldCheckRights = !videoSpec.isLiveStream() || (sessionType == ContentSessionType.LIVE_CACHE || callPrsV2Service);

        if (isStreamingSession && isNonTrailer && shouldCheckRights) {
            final PlaybackEnvelope playbackEnvelope = videoSpec.mPlaybackEnvelope;
            // A null envelope skips validation; a null result from the validator also leaves the
            // spec unchanged below.
            final PlaybackEnvelope validatedPlaybackEnvelope = playbackEnvelope != null
                    ? mPlaybackEnvelopeValidator.validate(playbackEnvelope)
                    : null;

            // The spec is rebuilt from a copy so that only the envelope changes; the context's own
            // spec is left untouched and is still the one evicted below.
            VideoSpecification updatedVideoSpec = videoSpec;
            if (validatedPlaybackEnvelope != null) {
                final VideoSpecification.Builder builder = new VideoSpecification.Builder(videoSpec);
                builder.mPlaybackEnvelope = validatedPlaybackEnvelope;
                updatedVideoSpec = builder.build();
            }

            // Passes the playback session ID as oldUrlTransition and usePrefetchedSession as true.
            // With STREAMING this always meets makeServiceCall's logging condition, so a
            // successful call here also sets mHaveValidated.
            final AudioVideoUrls audioVideoUrls = makeServiceCall(updatedVideoSpec, supportedResources, ContentSessionType.STREAMING,
                    playbackSessionId, playerStateReportHelper, rendererSchemeType, rendererScheme, true);

            String newEncodeId = audioVideoUrls.mEncodeId;

            final VideoSpecification currentVideoSpec = context.mVideoSpec;

            final String currentEncodeId = context.mAudioVideoUrls.mEncodeId;
            // Eviction needs both IDs to be present and different; if either is null, no republish
            // is assumed. Example: cached "A" and fresh "B" trigger it, while "A" and null do not.
            if (currentEncodeId != null && newEncodeId != null && !newEncodeId.equals(currentEncodeId)) {
                final String message = String.format(Locale.US, "Triggering eviction of cached content due to encodeId change (old=%s, new=%s)", currentEncodeId, newEncodeId);
                DLog.logf(message);
                // Evicts using the spec held by the session context, not the updated spec with the
                // validated envelope.
                mCacheManager.evict(currentVideoSpec, WhisperCacheMetrics.CacheEviction.CONTENT_REPUBLISHED, message);
                // Reports the republish as a retriable error with a zero delay instead of
                // throwing, so the entitlement check below still runs.
                mEventBus.postEvent(new RetriablePlaybackErrorEvent(TimeSpan.ZERO,
                        new ContentException(ContentException.ContentError.SERVICE_ERROR,
                                String.format(Locale.US, "Detected different encodeIDs at time of playback, Content has been republished. new encodeId:%s, old encodeId:%s",
                                        newEncodeId, currentEncodeId), null, null)));
            }

            // The whole check is skipped unless this config flag is on; when it is on, all three
            // values must be non-null or checkNotNull throws NullPointerException.
            if (mPlaybackResourceConfig.mIsHandleEntitlementChangeEnabled.getValue()) {
                final AudioVideoUrls cachedUrls = session.getAudioVideoUrls();
                Preconditions.checkNotNull(cachedUrls, "cachedUrls");
                Preconditions.checkNotNull(audioVideoUrls, "resultUrls");
                Preconditions.checkNotNull(context, "context");

                // The cached URLs carry an aux cache key but the freshly fetched ones don't: an entitlement conflict.
                if (!Strings.isNullOrEmpty(cachedUrls.mAuxCacheKey) && Strings.isNullOrEmpty(audioVideoUrls.mAuxCacheKey)) {
                    // The order is: evict the content, empty the shared player-resources cache
                    // singleton, then throw. Both caches are already cleared by the time the
                    // caller sees the exception.
                    mCacheManager.evict(context.mVideoSpec, WhisperCacheMetrics.CacheEviction.CONTENT_REPUBLISHED, "Triggering eviction of cached content due to change in entitlement");
                    ForwardingPlayerResourcesCache.SingletonHolder.INSTANCE.clear();
                    // The conflict is raised only when the cached URLs have a non-empty aux cache
                    // key and the fresh ones have a null or empty key. The reverse case, where
                    // only the fresh ones carry a key, passes.
                    throw new ContentException(ContentException.ContentError.ENTITLEMENT_CONFLICT,
                            "Playback Exception due to Entitlement Change", null, null);
                }
            }
        }
    }

}
