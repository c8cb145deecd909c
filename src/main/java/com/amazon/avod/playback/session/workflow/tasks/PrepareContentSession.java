/*
 * Obtains the content session for a playback session, starts it, and connects reporting and
 * adapters to its events. execute either creates a single-file session for DASH downloads, reuses
 * a live-cache session already on the context, or creates a general session. It stores the session
 * on the context, binds listeners to its event dispatcher and calls begin(), throwing if the
 * session is not active afterwards. It then adjusts the context for audio language, cached audio
 * and the start position, and initializes the bitrate adapter and data collector with the session
 * context. The lifecycle profiler's end mark is reached only when no exception is thrown.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.event.ContentEventSessionStarting;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.LiveLanguageConfig;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.smoothstream.SmoothStreamingBitrateChangeAdapter;
import com.amazon.avod.playback.smoothstream.TimelineUtils;
import com.amazon.avod.pmet.LifecycleProfilerMetrics;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;

/**
 * Workflow task responsible for acquiring and creating the {@link ContentSession}.
 */
public class PrepareContentSession extends SimpleTask {

    public final PlaybackSessionResources mPlaybackSessionResources;
    public final PlaybackSessionContext mPlaybackSessionContext;
    public final TimelineUtils mTimelineUtils;
    public final String mContentUrlSetId;
    public final ManifestCapturerInterface mManifestCapturer;
    public final MediaSystemSharedDependencies mMediaSystemSharedDependencies;

    public PrepareContentSession(final EventBus eventBus, final TimelineUtils timelineUtils,
                                 final PlaybackSessionResources playbackSessionResources,
                                 @Nonnull final PlaybackSessionContext playbackSessionContext,
                                 @Nonnull final ExceptionCallback exceptionCallback,
                                 @Nonnull final String contentUrlSetId,
                                 @Nonnull final ManifestCapturerInterface manifestCapturer,
                                 @Nonnull final MediaSystemSharedDependencies mediaSystemSharedDependencies) {
        super(eventBus, exceptionCallback);

        Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        mPlaybackSessionResources = playbackSessionResources;
        Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
        mPlaybackSessionContext = playbackSessionContext;
        Preconditions.checkNotNull(timelineUtils, "timelineUtils");
        mTimelineUtils = timelineUtils;
        // Not null-checked; used only when the general newContentSession path is taken.
        mContentUrlSetId = contentUrlSetId;
        Preconditions.checkNotNull(manifestCapturer, "manifestCapturer");
        mManifestCapturer = manifestCapturer;
        Preconditions.checkNotNull(mediaSystemSharedDependencies, "mediaSystemSharedDependencies");
        mMediaSystemSharedDependencies = mediaSystemSharedDependencies;
    }


    @Override
    public void execute() throws MediaException {
        final LifecycleProfiler lifecycleProfiler = mPlaybackSessionResources.getLifecycleProfiler();
        lifecycleProfiler.start(LifecycleProfilerMetrics.CONTENT_SESSION_BEGIN);
        final VideoSpecification videoSpec = mPlaybackSessionContext.getVideoSpec();

        // true in case we are reusing the ContentSession and binding it to a new PlaybackSession
        final boolean isReusingContentSession;
        final ContentSession contentSession;
        // The single-file path needs a DASH session and a download whose store type is
        // SINGLE_FILE; unlike the general path, it is given no live window duration or URL set id.
        if (mPlaybackSessionContext.isDashSession()
            && (mPlaybackSessionContext.getDownload() != null)
            && (mPlaybackSessionContext.getDownload().getDownloadStoreType() == DownloadStoreType.SINGLE_FILE)) {

            isReusingContentSession = false;
            contentSession = mPlaybackSessionResources.getContentSessionFactory().newSingleFileContentSession(videoSpec,
                    mPlaybackSessionContext.getStoragePath(), mPlaybackSessionContext.getContentSessionType(),
                    mPlaybackSessionContext.getAudioVideoUrls(), mPlaybackSessionContext.getDrmScheme(),
                    mPlaybackSessionContext.getRendererSchemeType(), lifecycleProfiler,
                    mPlaybackSessionResources.getContentManagementEventBus(),
                    mPlaybackSessionResources.getEventReporter().mPlaybackReporterView, mManifestCapturer);
        } else if ((mPlaybackSessionContext.getContentSession() != null) &&
                (mPlaybackSessionContext.getContentSessionType() == ContentSessionType.LIVE_CACHE)) {
            // ContentSession is already available in the PlaybackSessionContext, so it can be reused
            isReusingContentSession = true;
            // Reuse needs both a session already on the context and the LIVE_CACHE session type.
            contentSession = mPlaybackSessionContext.getContentSession();
        } else {
            // All remaining cases build a new session that gets the live window duration and
            // mContentUrlSetId.
            isReusingContentSession = false;
            contentSession = mPlaybackSessionResources.getContentSessionFactory().newContentSession(videoSpec,
                    mPlaybackSessionContext.getStoragePath(), mPlaybackSessionContext.getContentSessionType(),
                    mPlaybackSessionContext.getAudioVideoUrls(), mPlaybackSessionContext.getDrmScheme(),
                    mPlaybackSessionContext.getRendererSchemeType(), lifecycleProfiler,
                    mPlaybackSessionResources.getLiveWindowDuration(), mContentUrlSetId,
                    mPlaybackSessionResources.getContentManagementEventBus(),
                    mPlaybackSessionResources.getEventReporter().mPlaybackReporterView, mManifestCapturer);
        }
        // Stored before begin(), so the context holds the session even when begin fails and
        // execute throws.
        mPlaybackSessionContext.setContentSession(contentSession);

        // Reporter and adapter are bound to the dispatcher before begin(), so they see events
        // posted while the session starts.
        final EventDispatcher eventDispatcher = contentSession.getEventDispatcher();
        mPlaybackSessionResources.getEventReporter().bindForContentSession(eventDispatcher);
        mPlaybackSessionResources.getContentEventAdapter().initialize(eventDispatcher);

        contentSession.begin();

        // In case the ContentSession fails begin(), an exception will be thrown.
        // Go ahead and dispatch the exception to workflow now.
        if (!contentSession.isActive()) {
            // Rethrows the session's own fatal error when one is recorded; otherwise throws a
            // generic SESSION_BEGIN_FAILED error.
            if (contentSession.getLastFatalError() != null) {
                throw contentSession.getLastFatalError();
            } else {
                throw new ContentException(ContentException.ContentError.SESSION_BEGIN_FAILED,
                        "ContentSession in an error state after calling begin()!", null, null);
            }
        }

        // Dispatch the ContentEventSessionStarting event for the reused ContentSession
        if (isReusingContentSession) {
            // The event is built from the reused session's context, protocol and currently
            // selected content URL.
            final ContentEventSessionStarting sessionStarting = new ContentEventSessionStarting(contentSession.getContext(),
                    contentSession.getProtocol(),
                    contentSession.getContentUrlSelector().getCurrentContentUrl());
            eventDispatcher.postEvent(sessionStarting);
        }
        if (videoSpec.isLiveStream()) {
            final LiveLanguageConfig liveLanguageConfig =
                    LiveLanguageConfig.SingletonHolder.INSTANCE;
            // Looks up the mapped code for the session's current audio language; a missing mapping
            // yields null, which is passed on as is.
            final String imdLanguageCode = liveLanguageConfig.getLanguageCodeMapping()
                    .get(contentSession.getCurrentAudioLanguage());
            mPlaybackSessionResources.getEventReporter().setAudioLanguage(imdLanguageCode);
        }

        final TimeSpan playbackStartTime = videoSpec.mStartTime;

        // Runs only for non-live, fully cached playback whose audio is not cached at the requested
        // start time, given in nanoseconds.
        if (!ContentType.isLive(videoSpec.mContentType)
            && mPlaybackSessionContext.getDataSource() == PlaybackDataSource.FULLY_CACHED &&
            !contentSession.verifyAudioCachedContent(playbackStartTime.mTimeNanoSeconds)) {
            // set data source for fully cached content w/o audio
            mPlaybackSessionContext.setDataSource(PlaybackDataSource.FULLY_CACHED_NO_AUDIO);
        }

        // If the requested start time lies beyond the last resumable position,
        // reset the VideoSpec's start time to 0.
        if (!videoSpec.isLiveStream() && !videoSpec.isRapidRecapRequest() &&
                !mMediaSystemSharedDependencies.isSDKPlayer()) {
            // A start past the last resumable position is reset, for example 45 minutes against 30
            // minutes; an equal position is kept, and live, rapid recap and SDK player sessions
            // are never reset.
            if (mTimelineUtils.getLastResumablePosition(contentSession).compareTo(playbackStartTime) < 0) {
                // The spec is copied through its builder, and the context receives the new spec.
                final VideoSpecification.Builder builder = new VideoSpecification.Builder(videoSpec);
                builder.mStartTime = TimeSpan.ZERO;
                final VideoSpecification videoSpecToUse = builder.build();
                mPlaybackSessionContext.setVideoSpec(videoSpecToUse);
            }
        }

        final ContentSessionContext sessionContext = contentSession.getContext();

        final SmoothStreamingBitrateChangeAdapter bitrateChangeAdapter =
                mPlaybackSessionResources.getBitrateChangeAdapter();
        // The adapter gets the session context before it registers as an event bus handler.
        bitrateChangeAdapter.mContext = sessionContext;
        bitrateChangeAdapter.mEventTransport.registerEventBusHandler(bitrateChangeAdapter);

        // The data collector listens on the same dispatcher and session context as the other
        // listeners.
        mPlaybackSessionResources.getDataCollector().initialize(eventDispatcher, sessionContext);
        lifecycleProfiler.end(LifecycleProfilerMetrics.CONTENT_SESSION_BEGIN);
    }
}
