/*
 * Workflow task that fetches playback resources for a streaming session through the shared cache
 * and writes the main content duration back into the session's video spec. It does nothing when
 * config disables the step for the client id or when the session plays a download. Each failure,
 * whether an absent response, absent resources, no entitlement or no URLs, or an
 * IllegalStateException inside the lookup, first evicts the cache entry so a later attempt
 * refetches, then throws a ContentException. On success the context receives a rebuilt video spec.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.atvplaybackresource.PRSException;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.service.GetPlaybackResourcesServiceClient;
import com.amazon.avod.media.service.cache.PlayerResourcesCache;
import com.amazon.avod.media.service.cache.PlayerResourcesCacheRequest;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import java.util.Map;

public class GetPlayerResources extends SimpleTask {

    /**
     * Player resource cache.
     */
    public final PlayerResourcesCache mPlayerResourcesCache;

    /**
     * The set of thread-safe resources needed by playback.
     */
    public final PlaybackSessionResources mPlaybackSessionResources;

    /**
     * The context that contains the dependencies into executing this Task as well all of the outputs of
     * this Task.
     */
    public final PlaybackSessionContext mPlaybackSessionContext;

    public GetPlayerResources(final EventBus eventBus,
                              final ExceptionCallback exceptionCallback,
                              final PlaybackSessionResources playbackSessionResources,
                              final PlaybackSessionContext playbackSessionContext) {
        super(eventBus, exceptionCallback);

        // Taken from the process-wide singleton rather than passed in, so every task instance
        // shares the same cached entries.
        PlayerResourcesCache playerResourcesCache = PlayerResourcesCache.SingletonHolder.INSTANCE;

        mPlaybackSessionResources = Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
        mPlayerResourcesCache = Preconditions.checkNotNull(playerResourcesCache, "playerResourcesCache");
    }

    @Override
    public void execute() throws MediaException {
        // Enabled per client id, read from the session's video options.
        if (!mPlaybackSessionResources.getPlaybackConfig().getPlaybackGetResourcesStateEnabled(
                mPlaybackSessionContext.getVideoOptions().mClientId)) {
            return;
        }

        // Sessions that play a download skip the service lookup entirely.
        if (mPlaybackSessionContext.getDownload() != null) {
            return;
        }

        final VideoSpecification videoSpecification = mPlaybackSessionContext.getVideoSpec();
        final String titleId = videoSpecification.mTitleId;
        final ContentType contentType = videoSpecification.mContentType;
        final VideoMaterialType videoMaterialType =
                VideoMaterialTypeUtils.fromPlayersContentType(contentType);
        final VideoOptions videoOptions = mPlaybackSessionContext.getVideoOptions();
        // The cache key always uses Streaming consumption and false for the last argument,
        // whatever the session is.
        final PlayerResourcesCacheRequest playerResourcesCacheRequest =
                new PlayerResourcesCacheRequest(videoSpecification,
                        ConsumptionType.Streaming,
                        videoOptions.mSessionContext,
                        mPlaybackSessionContext.getContentSessionType(),
                        false);
        try {
            Preconditions.checkNotNull(playerResourcesCacheRequest, "request");
            // getUnchecked returns the cached value or loads it; an absent Optional is how a
            // failed service call shows up here.
            Optional<PlaybackResourcesWrapper> playerResources =
                    mPlayerResourcesCache.mCache.getUnchecked(playerResourcesCacheRequest);
            if (!playerResources.isPresent()) {
                // Evicting keeps a failed result from being served to later sessions with the same
                // request.
                mPlayerResourcesCache.remove(playerResourcesCacheRequest);
                DLog.errorf("Error making getPlaybackResources call for %s", titleId);
                throw new ContentException(ContentException.ContentError.SERVICE_ERROR, "Failed to get player resources", null, null);
            }

            if (!playerResources.get().mPlaybackResources.isPresent()) {
                mPlayerResourcesCache.remove(playerResourcesCacheRequest);
                // Optional.get on an absent error, message or code throws IllegalStateException,
                // which the catch below turns into a SERVICE_ERROR after evicting the entry.
                DLog.errorf("Error getting PlaybackResources for %s message: %s", titleId, playerResources.get().mError.get().message.get());
                throw new ContentException(
                        GetPlaybackResourcesServiceClient.toContentError(playerResources.get().mError.get().errorCode.get()), null, null, null);
            }

            PlaybackResources resources = playerResources.get().mPlaybackResources.get();
            Optional<AudioVideoUrls> urls = resources.mAudioVideoUrls;
            String errorCode;
            // A PlaybackUrls error takes priority over a PlaybackSettings one; with neither, a
            // null code is passed to toContentError.
            if (!resources.mIsEntitled || !urls.isPresent()) {
                Map<Resource, PRSException> errors = resources.mErrorsByResource;
                if (errors.containsKey(Resource.PlaybackUrls)) {
                    errorCode = errors.get(Resource.PlaybackUrls).errorCode.get();
                    DLog.errorf("Error getting PlaybackUrls for %s message: %s", titleId, errors.get(Resource.PlaybackUrls).message.get());
                } else if (errors.containsKey(Resource.PlaybackSettings)) {
                    errorCode = errors.get(Resource.PlaybackSettings).errorCode.get();
                    DLog.errorf("Error getting PlaybackSettings for %s message: %s", titleId, errors.get(Resource.PlaybackSettings).message.get());
                } else {
                    errorCode = null;
                }
                mPlayerResourcesCache.remove(playerResourcesCacheRequest);
                throw new ContentException(GetPlaybackResourcesServiceClient.toContentError(errorCode), null, null, null);
            }

            // Duration comes from the first content URL entry, in milliseconds; for example
            // 5400000 becomes a 90-minute TimeSpan.
            TimeSpan urlsDuration = TimeSpan.fromMilliseconds(urls.get().mContentUrls.get(0).durationMillis);
            DLog.logf("adding main content duration %s from PRS to videoSpec", urlsDuration);
            // The builder starts as a copy of the current spec, so only the duration changes in
            // the spec stored back into the context.
            VideoSpecification.Builder builder = new VideoSpecification.Builder(videoSpecification);
            builder.mDuration = urlsDuration;
            mPlaybackSessionContext.setVideoSpec(builder.build());

        } catch (IllegalStateException e) {
            mPlayerResourcesCache.remove(playerResourcesCacheRequest);
            DLog.exceptionf(e, "Exception making getPlaybackResources call for %s", titleId);
            throw new ContentException(ContentException.ContentError.SERVICE_ERROR, "Failed to get player resources", null, null);
        }
    }
}
