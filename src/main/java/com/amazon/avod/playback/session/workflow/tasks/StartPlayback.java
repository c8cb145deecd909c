/*
 * Prepares a playback session, launches the video engine, and succeeds only after playback rights
 * are validated. Execute may pause user downloads, depending on config, and restricts background
 * downloads. For progressive playback it also wires the user download into the content session,
 * then registers this task on the playback event transport and calls launchPlayback. When a
 * PlaybackStartEvent arrives, the handler reads session data on the event thread and runs
 * validation on the shared executor. That run reports success or failure and unregisters the task
 * either way.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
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
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * {@link Task} which instructs the PlaybackEngine to begin playing back video.
 */
public class StartPlayback extends AsyncResponseBasedTask {

    /**
     * Resources supply shared services (download manager, download service, event transport,
     * executor, reporters); the context carries per-session state that is both read and written
     * here.
     */
    public final PlaybackSessionResources mPlaybackSessionResources;
    public final PlaybackSessionContext mPlaybackSessionContext;

    public StartPlayback(final EventBus eventBus,
            final ExceptionCallback exceptionCallback,
            final PlaybackSessionResources playbackSessionResources,
            final PlaybackSessionContext playbackSessionContext) {

        // The null checks below fail at construction, so execute and the event handler can
        // dereference both fields without further checks.
        super(eventBus, exceptionCallback);

        Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        mPlaybackSessionResources = playbackSessionResources;

        Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
        mPlaybackSessionContext = playbackSessionContext;
    }

    @Override
    public void execute() throws MediaException {
        PVDownloadManagerPlayerShim downloadManager =
                mPlaybackSessionResources.getDownloadManager();

        // The pause depends on config; the background download restriction two steps below is
        // applied unconditionally.
        if (mPlaybackSessionResources.getPlaybackConfig()
                                     .mPauseDownloadWhileStreaming
                                     .getValue()) {
            PauseToken pauseToken =
                    downloadManager.pause(PauseCause.PLAYBACK_STARTED_PAUSE);
            // The token is kept in the session context, so it is only set there when the pause
            // flag is on.
            mPlaybackSessionContext.setDownloadsPausedToken(pauseToken);
        }

        final DownloadService downloadService = mPlaybackSessionResources.getDownloadService();
        downloadService.restrictBackgroundDownloads(true);

        final ContentSession session = mPlaybackSessionContext.getContentSession();
        Preconditions.checkNotNull(session, "session");

        // Only progressive playback sessions touch the user download; every other session type
        // goes straight to the buffered-content call below.
        if (session.getContext().mSessionType == ContentSessionType.PROGRESSIVE_PLAYBACK) {
            final PVDownloadPlayerShim userDownload = mPlaybackSessionContext.getDownload();
            Preconditions.checkNotNull(userDownload, "userDownload");

            final boolean segmentsMayBeAvailable;
            // Any state other than these five leaves the flag false. That skips makeActive, but
            // the streaming listener below is still registered.
            if (userDownload.getState() == UserDownloadState.QUEUED
                    || userDownload.getState() == UserDownloadState.QUEUEING
                    || userDownload.getState() == UserDownloadState.DOWNLOADING
                    || userDownload.getState() == UserDownloadState.PAUSED
                    || userDownload.getState() == UserDownloadState.WAITING) {
                segmentsMayBeAvailable = true;
            } else {
                segmentsMayBeAvailable = false;
            }

            if (segmentsMayBeAvailable) {
                downloadManager.makeActive(userDownload, MakeActiveCause.PROGRESSIVE_PLAYBACK);
            }

            // The listener is registered whatever the download state, tying download events for
            // this title to the content session.
            downloadManager.registerStreamingDownloadEventListener(userDownload, session);
        }
        // Called for every session type, progressive or not.
        session.setPlaybackRestrictedToBufferedContent(false);

        // Registration comes before launchPlayback, so a start event posted in response to the
        // launch can reach onPlaybackStartEvent.
        mPlaybackSessionResources.getPlaybackEventTransport().registerEventBusHandler(this);

        final VideoPlaybackEngine videoPlaybackEngine = mPlaybackSessionContext.getPlaybackEngine();
        // A missing engine or output settings fails with a NullPointerException naming the item,
        // before anything is launched.
        Preconditions.checkNotNull(videoPlaybackEngine, "videoPlaybackEngine");

        final VideoRenderingSettings videoRenderingSettings = mPlaybackSessionContext.getOutputSettings();
        Preconditions.checkNotNull(videoRenderingSettings, "videoRenderingSettings");

        // Every launch argument besides the settings is read straight from the session context.
        videoPlaybackEngine.launchPlayback(videoRenderingSettings, mPlaybackSessionContext.getOfflineKeyId(),
                                           mPlaybackSessionContext.getDrmScheme(),
                                           mPlaybackSessionContext.getRendererSchemeType(),
                                           mPlaybackSessionContext.isDashSession());
    }

    @Override
    public void executeAbort() {
        // Unregistering keeps a later start event from starting validation for an aborted task.
        mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
    }

    /**
     * Invoked by the event bus each time a PlaybackStartEvent is posted while this task is
     * registered.
     */
    @Subscribe
    public void onPlaybackStartEvent(final PlaybackStartEvent event) {
        // These values are gathered on the event thread into final locals, so the runnable
        // captures them rather than re-reading resources later.
        final ContentSession session = mPlaybackSessionContext.getContentSession();
        final Map<String, String> sessionContext = mPlaybackSessionContext.getVideoOptions().mSessionContext;
        final SmoothStreamingVideoPresentationEventReporter eventReporter = mPlaybackSessionResources.getEventReporter();
        final PlaybackEventReporter playbackEventReporter = eventReporter.mPlaybackReporterView;
        final String userWatchSessionId = eventReporter.getUserWatchSessionId();
        final ExecutorService executor = mPlaybackSessionResources.getExecutor();

        final RendererSchemeType rendererSchemeType = mPlaybackSessionContext.getRendererSchemeType();
        // The renderer scheme is resolved from both the scheme type and the DRM scheme held in the
        // context.
        final RendererScheme rendererScheme = mPlaybackSessionResources.getRendererSchemeController().getRendererScheme(rendererSchemeType, mPlaybackSessionContext.getDrmScheme());

        // Validation runs on the executor, so the event-delivering thread is not held up.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mPlaybackSessionResources.getContentUrlPolicyManager().validate(session, sessionContext,
                                                                         userWatchSessionId, playbackEventReporter,
                                                                         rendererSchemeType, rendererScheme);
                    // Success is reported only when validate returns without throwing.
                    notifyTaskSuccess();
                } catch (final MediaException ex) {
                    DLog.exceptionf(ex, "Caught exception asynchronously validating playback rights for content %s!",
                                    mPlaybackSessionContext.getVideoSpec());
                    notifyFailure(ex);
                } finally {
                    // StartPlayback.this is needed because a bare this here is the anonymous
                    // Runnable, and unregistering it would leave the task subscribed.
                    mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(StartPlayback.this);
                }
            }
        });
    }
}
