/*
 * Prepares what a streaming playback needs before it starts and writes it into the shared
 * PlaybackSessionContext: the delivery and content session types, a data source classification and
 * the audio/video URLs. If the context still holds a download after the stored-asset check, the
 * task returns at once and leaves the rest untouched. Otherwise the URLs start as the context's
 * own, are replaced by those of a prestarted live content session popped from the live cache, and
 * fall back to the cache record's when still null. When none are found, or caches must be
 * bypassed, they are fetched through the V1 or V2 player resources cache, and the default audio
 * language is reported before the URLs are stored.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioTrackUtils;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.media.contentcache.CacheRecord;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.service.cache.ForwardingPlayerResourcesCache;
import com.amazon.avod.media.service.cache.PRSV2ResourceRequestKey;
import com.amazon.avod.media.service.cache.PlayerResourcesCacheRequest;
import com.amazon.avod.playback.event.CacheStatusEvent;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.playbackresourcev2.PlaybackResourcesV2;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.util.DLog;
import com.amazon.avod.xray.XRayPlaybackMode;
import com.amazon.video.sdk.player.PlaybackEnvelope;
import com.amazon.video.sdk.player.PlaybackEnvelopeValidator;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import java.util.Collections;
import java.util.Map;

import lombok.SneakyThrows;

public class PrepareStreamingResources extends SimpleTask {

    public final PlaybackSessionResources mPlaybackSessionResources;
    public final PlaybackSessionContext mPlaybackSessionContext;
    /**
     * Forwarding cache that holds both the V1 and V2 resource caches plus the V2 config that
     * chooses between them.
     */
    public final ForwardingPlayerResourcesCache mPlayerResourcesCache;
    public final PlaybackConfig mPlaybackConfig;
    public final PlaybackEnvelopeValidator mPlaybackEnvelopeValidator;

    /**
     * Wires the process-wide player resources cache singleton, the session's own playback config
     * and the envelope validator from the shared media system dependencies into the private
     * constructor.
     */
    public PrepareStreamingResources(final EventBus eventBus,
                                     final ExceptionCallback exceptionCallback,
                                     final PlaybackSessionResources playbackSessionResources,
                                     final PlaybackSessionContext playbackSessionContext) {
        this(eventBus, exceptionCallback, playbackSessionResources, playbackSessionContext,
                ForwardingPlayerResourcesCache.SingletonHolder.INSTANCE,
                playbackSessionResources.getPlaybackConfig(),
                MediaSystemSharedDependencies.SingletonHolder.sInstance.getPlaybackEnvelopeValidator());
    }

    private PrepareStreamingResources(final EventBus eventBus,
                              final ExceptionCallback exceptionCallback,
                              final PlaybackSessionResources playbackSessionResources,
                              final PlaybackSessionContext playbackSessionContext,
                              final ForwardingPlayerResourcesCache playerResourcesCache,
                              final PlaybackConfig playbackConfig,
                              final PlaybackEnvelopeValidator envelopeValidator) {
        super(eventBus, exceptionCallback);

        Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        mPlaybackSessionResources = playbackSessionResources;

        Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
        mPlaybackSessionContext = playbackSessionContext;

        Preconditions.checkNotNull(playerResourcesCache, "playerResourcesCache");
        mPlayerResourcesCache = playerResourcesCache;

        Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        mPlaybackConfig = playbackConfig;

        Preconditions.checkNotNull(envelopeValidator, "playbackEnvelopeValidator");
        mPlaybackEnvelopeValidator = envelopeValidator;
    }

    @Override
    @SneakyThrows
    public void execute() throws MediaException {
        final VideoSpecification videoSpecification = mPlaybackSessionContext.getVideoSpec();
        Preconditions.checkNotNull(videoSpecification, "videoSpecification");

        // Both flags start from the same spec request, mDoNotUseStoredAssets, but each takes
        // effect only when its own config permits it. For example, with mCanDisableDownloads true
        // and canDisableCache false, only doNotUseStoredAssets is set, and that alone still forces
        // the fresh fetch below.
        final boolean doNotUseStoredAssets = videoSpecification.mDoNotUseStoredAssets
                && mPlaybackConfig.mCanDisableDownloads.getValue();

        final boolean doNotUseAnyCacheModules = videoSpecification.mDoNotUseStoredAssets
                && mPlaybackConfig.canDisableCache();

        // Dropping the download makes the offline early return below skip, so the streaming path
        // runs even for a downloaded title.
        if (doNotUseStoredAssets) {
            mPlaybackSessionContext.setDownload(null);
        }

        if (mPlaybackSessionContext.getDownload() != null) {
            // offline playback - no resources to fetch
            return;
        }

        final ContentSessionType contentSessionType;
        // An already active DRM playback selects the continuous streaming session type; this value
        // is read back from the context later as the V1 request's session type.
        if (mPlaybackSessionResources.getDrmSystem().isPlaybackActive()) {
            contentSessionType = ContentSessionType.STREAMING_CONTINUOUS;
        } else {
            // default to regular streaming content session
            contentSessionType = ContentSessionType.STREAMING;
        }

        mPlaybackSessionContext.setContentSessionType(contentSessionType);

        // The delivery type is recorded both on the context and on the event reporter's playback
        // listener.
        mPlaybackSessionContext.setDeliveryType(DeliveryType.STREAMING);
        mPlaybackSessionResources.getEventReporter().mPlaybackEventListener.mReporter.setDeliveryType(DeliveryType.STREAMING);

        final ContentType contentType = videoSpecification.mContentType;

        boolean isSessionPrestarted = false;
        AudioVideoUrls audioVideoUrls = mPlaybackSessionContext.getAudioVideoUrls();
        // For live content the live cache is told playback is being prepared before a cached
        // content session is popped for the title. A hit is adopted as the session's content
        // session, wired to the content management event bus, and supplies the URLs instead of the
        // context's.
        if (ContentType.isLive(contentType)) {
            mPlaybackSessionResources.getCacheManager().getLiveCache().notifyPlaybackPrepared(videoSpecification.mTitleId);
            ContentSession contentSession = mPlaybackSessionResources.getCacheManager().getLiveCache().popFromCache(videoSpecification.mTitleId);
            if (contentSession != null) {
                DLog.logf("PlayerLifecycleWorkflow - Reusing the cached content session for live!");
                mPlaybackSessionContext.setContentSession(contentSession);
                contentSession.getEventDispatcher().registerEventBus(mPlaybackSessionResources.getContentManagementEventBus());
                isSessionPrestarted = true;
                audioVideoUrls = contentSession.getAudioVideoUrls();
            }
        }

        final CacheRecord cacheRecord = mPlaybackSessionContext.getCacheRecord();

        // The cache status event is posted even when there is no cache record, carrying a null
        // record.
        mPlaybackSessionResources.getPlaybackEventTransport().postEvent(new CacheStatusEvent(videoSpecification, cacheRecord));
        if (cacheRecord != null) {
            mPlaybackSessionContext.setOfflineKeyId(cacheRecord.getOfflineKeyId());
        }

        VideoSpecification specification = videoSpecification;
        // The cache record supplies URLs only when neither the context nor a prestarted live
        // session did. Its playback envelope, when present, is copied into a rebuilt
        // VideoSpecification that replaces the context's spec.
        if (audioVideoUrls == null && cacheRecord != null) {
            DLog.logf("PlayerLifecycleWorkflow - using cached audiovideourls from the cache record");
            audioVideoUrls = cacheRecord.getAudioVideoUrls();
            if (cacheRecord.getPlaybackEnvelope() != null) {
                final VideoSpecification.Builder videoSpecificationBuilder = new VideoSpecification.Builder(videoSpecification);
                videoSpecificationBuilder.mPlaybackEnvelope = cacheRecord.getPlaybackEnvelope();
                specification = videoSpecificationBuilder.build();
                mPlaybackSessionContext.setVideoSpec(specification);
            }
        }

        final PlaybackDataSource dataSource;

        // A prestarted session without a record is SESSION_PRESTARTED. With a record and URLs, a
        // LIVE_CACHE record gives FULLY_CACHED or FULLY_CACHED_SESSION_PRESTARTED, and a record
        // beginning at the spec's start time gives FULLY_CACHED or PARTIALLY_CACHED by its state.
        // Every other case, including a record whose URLs are still null, is STREAMING; for
        // example, a FULLY_CACHED non-live record whose beginsAtTimestamp(mStartTime) is false
        // yields STREAMING.
        if (isSessionPrestarted && cacheRecord == null) {
            dataSource = PlaybackDataSource.SESSION_PRESTARTED;
        } else if (cacheRecord != null && audioVideoUrls != null) {
            if (cacheRecord.getSessionType() == ContentSessionType.LIVE_CACHE) {
                dataSource = isSessionPrestarted
                        ? PlaybackDataSource.FULLY_CACHED_SESSION_PRESTARTED
                        : PlaybackDataSource.FULLY_CACHED;
            } else if (cacheRecord.beginsAtTimestamp(videoSpecification.mStartTime)) {
                dataSource = cacheRecord.getCacheState() == CacheRecord.RecordState.FULLY_CACHED
                        ? PlaybackDataSource.FULLY_CACHED
                        : PlaybackDataSource.PARTIALLY_CACHED;
            } else {
                dataSource = PlaybackDataSource.STREAMING;
            }
        } else {
            dataSource = PlaybackDataSource.STREAMING;
        }

        mPlaybackSessionContext.setDataSource(dataSource);

        // Fetch audio/video urls when none are available yet or the caches must be bypassed
        if (audioVideoUrls == null || doNotUseAnyCacheModules || doNotUseStoredAssets) {
            // The envelope is taken from the spec as it entered the task. A non-null validated
            // envelope is copied into a rebuilt spec, which becomes both the context's spec and
            // the one used for the request.
            final PlaybackEnvelope envelope = videoSpecification.mPlaybackEnvelope;
            final PlaybackEnvelope validatedEnvelope =
                    envelope == null ? null : mPlaybackEnvelopeValidator.validate(envelope);
            if (validatedEnvelope != null) {
                final VideoSpecification.Builder builder = new VideoSpecification.Builder(specification);
                builder.mPlaybackEnvelope = validatedEnvelope;
                specification = builder.build();
                mPlaybackSessionContext.setVideoSpec(specification);
            }
            final ForwardingPlayerResourcesCache cacheToUse = mPlayerResourcesCache;
            final Map<String, String> sessionContext = mPlaybackSessionContext.getVideoOptions().mSessionContext;
            final ContentSessionType sessionType = mPlaybackSessionContext.getContentSessionType();
            final boolean isPlaybackStarted = mPlaybackSessionContext.isPlaybackStarted();
            Preconditions.checkNotNull(specification, "videoSpec");
            Preconditions.checkNotNull(sessionContext, "sessionContext");
            Preconditions.checkNotNull(sessionType, "contentSessionType");
            final ContentType requestContentType = specification.mContentType;
            // Use the V2 resources service when its config allows it, otherwise the V1 cache
            if (cacheToUse.mPlaybackResourcesV2Config.shouldCallPrsV2Service(validatedEnvelope, requestContentType)) {
                // The V2 key fixes streaming consumption, XRayPlaybackMode.PLAYBACK and the PLAYER
                // request type, and passes the validated envelope, which is null when there was
                // none, and an empty list as the last argument.
                final PRSV2ResourceRequestKey key = new PRSV2ResourceRequestKey(specification.mTitleId,
                        VideoMaterialTypeUtils.fromPlayersContentType(requestContentType), ConsumptionType.Streaming,
                        sessionContext, false, validatedEnvelope, XRayPlaybackMode.PLAYBACK,
                        specification.mEPrivacyConsent, PRSV2ResourceRequestKey.RequestType.PLAYER, specification,
                        Collections.emptyList());
                final PlaybackResourcesV2 validatedResources = cacheToUse.mCacheV2.getValidatedResources(key);
                // mAudioVideoUrls is unwrapped with get(), so the fetched resources are expected
                // to carry URLs.
                audioVideoUrls = validatedResources.mAudioVideoUrls.get();
            } else {
                // The V1 request carries the current spec, streaming consumption, the session
                // context map, the session type chosen above and whether playback has already
                // started.
                final PlaybackResources validatedResources = cacheToUse.mCacheV1.getValidatedResources(
                        new PlayerResourcesCacheRequest(specification, ConsumptionType.Streaming, sessionContext,
                                sessionType, isPlaybackStarted));
                audioVideoUrls = validatedResources.mAudioVideoUrls.get();
            }
        }

        // The default language matches the entry spec's requested audio track ids against the
        // track metadata of whichever URLs were chosen.
        final String defaultLanguage =
                AudioTrackUtils.getDefaultLanguageCode(videoSpecification.mAudioTrackIds, audioVideoUrls.mAudioTrackMetadataList);
        mPlaybackSessionResources.getEventReporter().setAudioLanguage(defaultLanguage);

        // The URLs are stored last, so the context only ever holds the final choice;
        // PrepareRenderScheme reads them back to test the first content URL for TNF.
        mPlaybackSessionContext.setAudioVideoUrls(audioVideoUrls);
    }
}
