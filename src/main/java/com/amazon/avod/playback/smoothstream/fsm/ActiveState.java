/*
 * Starts playback when the lifecycle state machine enters the active state. It first stores the
 * rendering settings carried by the Activate trigger in the shared session context, optionally
 * pauses user downloads, and restricts background downloads. For progressive playback it then
 * moves the title's own download forward before launching the playback engine. While registered on
 * the playback event transport, it feeds performance reports into streaming content sessions. On
 * the playback start event it validates playback rights, either by posting a single validated
 * event or by running validation on the executor. Registration happens in doEnter and is undone in
 * exit.
 */
package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.service.AVODContentUrlPolicyManager;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.event.PlaybackRightsValidatedEvent;
import com.amazon.avod.playback.event.playback.PlaybackPerformanceEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.userdownload.PVDownloadManagerPlayerShim;
import com.amazon.avod.userdownload.PVDownloadPlayerShim;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.reporting.MakeActiveCause;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

/**
 * Activated state from which the user can interact with playback.
 */
@Deprecated
public class ActiveState extends PlayerLifecycleState {
    public ActiveState(final PlayerLifecycleStateMachine sm, final PlaybackSessionResources playbackSessionResources,
            final PlaybackSessionContext playbackSessionContext) {
        super(sm, PlayerLifecycleState.Type.ACTIVE, playbackSessionResources, playbackSessionContext);
    }

    @Override
    public void doEnter(final Trigger<Triggers.Type> trigger) {
        // Only an Activate trigger carries the rendering settings (mSettings) read below; any
        // other trigger fails with IllegalArgumentException before any state is changed.
        Preconditions.checkArgument(trigger instanceof Triggers.Activate, "trigger must be instance of Triggers.Activating");
        final Triggers.Activate activateTrigger = (Triggers.Activate) trigger;
        final VideoRenderingSettings videoRenderingSettings = activateTrigger.mSettings;
        // Stored in the shared context rather than passed along; launchPlayback at the end of this
        // method reads them back through getOutputSettings.
        mPlaybackSessionContext.setOutputSettings(videoRenderingSettings);

        final PVDownloadManagerPlayerShim dm = mPlaybackSessionResources.getDownloadManager();
        // Pausing depends on the config flag. The returned token is kept in the shared context,
        // where getDownloadsPausedToken exposes it, and the setter rejects a null token.
        if (mPlaybackSessionResources.getPlaybackConfig().mPauseDownloadWhileStreaming.getValue()) {
            /*we want to pause the downloads when a stream begins*/
            final PauseToken token = dm.pause(PauseCause.PLAYBACK_STARTED_PAUSE);
            mPlaybackSessionContext.setDownloadsPausedToken(token);
        }

        final DownloadService downloadService = mPlaybackSessionResources.getDownloadService();
        // Runs on every entry regardless of the pause flag, and before the restart check, so a
        // restarting session still gets the restriction.
        downloadService.restrictBackgroundDownloads(true);

        final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
        Preconditions.checkState(contentSession != null);
        // A restarting session keeps the pause and restriction above but skips the progressive
        // handling, the buffered-content flag, event registration and the engine launch.
        if (contentSession.isRestarting()) {
            return;
        }

        if (contentSession.getContext().mSessionType == ContentSessionType.PROGRESSIVE_PLAYBACK) {
            //Managing progressive playback
            final PVDownloadPlayerShim download = mPlaybackSessionContext.getDownload();
            // The download counts as pending when its state is one of five in-progress or paused
            // states. For example, a PAUSED download is made active with cause
            // PROGRESSIVE_PLAYBACK, while a download in any other state is left untouched.
            final boolean userInitiatedPause =
                    download.getState() == UserDownloadState.QUEUED
                    || download.getState() == UserDownloadState.QUEUEING
                    || download.getState() == UserDownloadState.DOWNLOADING
                    || download.getState() == UserDownloadState.PAUSED
                    || download.getState() == UserDownloadState.WAITING;
            if (userInitiatedPause) {
                dm.makeActive(download, MakeActiveCause.PROGRESSIVE_PLAYBACK);
            }

            // Registered whatever the download state, so the content session receives this
            // download's streaming events either way.
            dm.registerStreamingDownloadEventListener(download, contentSession);
        }

        // Cleared so playback is not limited to content that is already buffered.
        contentSession.setPlaybackRestrictedToBufferedContent(false);

        // Registration precedes launchPlayback so that start and performance events raised by the
        // launched playback can reach the handlers below.
        mPlaybackSessionResources.getPlaybackEventTransport().registerEventBusHandler(this);

        // DASH or not is decided only from the content URL in the content session's context.
        final boolean isDashPlayback = ContentUrl.isDashUrl(contentSession.getContext().getContentUrl());
        // All engine inputs except the DASH flag come from the shared context, including the
        // settings stored at the top of this method.
        mPlaybackSessionContext.getPlaybackEngine().launchPlayback(
                mPlaybackSessionContext.getOutputSettings(),
                mPlaybackSessionContext.getOfflineKeyId(),
                mPlaybackSessionContext.getDrmScheme(),
                mPlaybackSessionContext.getRendererSchemeType(),
                isDashPlayback);
    }

    @Override
    public void exit(final Trigger<Triggers.Type> trigger) {
        // A null trigger fails with NullPointerException. Otherwise the handlers stop receiving
        // events once this state is left.
        Preconditions.checkNotNull(trigger, "exit() must be called with a valid trigger.");
        mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
    }

    @Subscribe
    public void onPlaybackPerformanceEvent(final PlaybackPerformanceEvent performanceEvent) {
        final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
        Preconditions.checkState(contentSession != null);
        // Only sessions whose effective type is STREAMING keep the report. A null context or any
        // other session type ignores the event, and a missing content session fails with
        // IllegalStateException.
        if (contentSession.getContext() != null && contentSession.getContext().getEffectiveSessionType() == ContentSessionType.STREAMING) {
            contentSession.setPlaybackPerformanceReport(performanceEvent.mPerformanceReport);
        }
    }

    @Subscribe
    public void onPlaybackStartEvent(final PlaybackStartEvent playbackStartEvent) {
        // Collaborators are gathered into final locals so the asynchronous Runnable below can
        // capture them.
        final SmoothStreamingVideoPresentationEventReporter videoPresentationEventReporter = mPlaybackSessionResources.getEventReporter();
        final PlaybackEventReporter playbackEventReporter = videoPresentationEventReporter.mPlaybackReporterView;
        final PlaybackEventTransport playbackEventTransport = mPlaybackSessionResources.getPlaybackEventTransport();
        final ContentSession session = mPlaybackSessionContext.getContentSession();
        final ContentSessionContext context = session.getContext();
        final AudioVideoUrls audioVideoUrls = context.mAudioVideoUrls;
        final VideoSpecification videoSpecification = context.mVideoSpec;
        final VideoOptions videoOptions = mPlaybackSessionContext.getVideoOptions();
        final RendererSchemeType contentRendererSchemeType = mPlaybackSessionContext.getRendererSchemeType();
        final RendererScheme rendererScheme = mPlaybackSessionResources.getRendererSchemeController().getRendererScheme(
                contentRendererSchemeType,
                mPlaybackSessionContext.getDrmScheme());

        // Each check fails with NullPointerException naming the missing collaborator.
        Preconditions.checkNotNull(session, "session");
        Preconditions.checkNotNull(videoPresentationEventReporter, "videoPresentationEventReporter");
        Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
        Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
        Preconditions.checkNotNull(audioVideoUrls, "audioVideoUrls");
        Preconditions.checkNotNull(videoSpecification, "videoSpecification");

        /*
        URLs from the validation endpoint only need the validated event posted once;
        otherwise playback rights are validated asynchronously.
         */
        if (audioVideoUrls.mIsFromValidationEndpoint) {
            final AVODContentUrlPolicyManager contentUrlPolicyManager = mPlaybackSessionResources.getContentUrlPolicyManager();
            // The first content URL is taken as the primary one, so the URL list must be non-empty
            // here; an empty list throws IndexOutOfBoundsException.
            final String primaryContentUrlSessionId = audioVideoUrls.mContentUrls.get(0).sessionId;
            final String sessionToken = audioVideoUrls.mSessionToken;

            // getAndSet(true) flips the policy manager's shared flag atomically. The first caller
            // sees false and posts the event; every later caller sees true and posts nothing.
            if (!contentUrlPolicyManager.mHaveValidated.getAndSet(true)) {
                contentUrlPolicyManager.mEventBus.postEvent(
                        new PlaybackRightsValidatedEvent(primaryContentUrlSessionId, sessionToken));
            }
        } else {
            // Validation runs on the executor, off the event handler's thread. A MediaException is
            // logged and passed to handleError, while other exceptions are not caught here.
            mPlaybackSessionResources.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        mPlaybackSessionResources.getContentUrlPolicyManager().validate(session, videoOptions.mSessionContext,
                                videoPresentationEventReporter.getUserWatchSessionId(), playbackEventReporter, contentRendererSchemeType, rendererScheme);
                    } catch (final MediaException e) {
                        DLog.exceptionf(e, "Caught exception asynchronously validating playback rights for content %s!", mPlaybackSessionContext.getVideoSpec());
                        handleError(e);
                    }
                }
            });
        }
    }
}
