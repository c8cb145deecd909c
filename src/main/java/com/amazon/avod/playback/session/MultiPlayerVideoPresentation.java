/*
 * Ad-enabled video presentation that drives a playback session, a primary video player and an ad
 * playback manager together. prepareAsync wires up reporting, logging and listeners, then prepares
 * the session, the primary player and the ad manager in that order. setRenderingSettings starts
 * the session and passes the settings on to the diagnostics controller, the player and the ad
 * manager. An atomic terminated flag is shared by these entry points: after terminate has run,
 * both calls are ignored with a warning, and terminate itself runs only once.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.media.ads.AdEnabledVideoEventListener;
import com.amazon.avod.media.ads.AdEnabledVideoPresentation;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdEnabledPlaybackManager;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachine;
import com.amazon.avod.media.ads.internal.state.AdPlanUpdateListener;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.UserWatchSessionIdManager;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoPlayerProxy;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.qahooks.VerificationLogger;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.inject.Inject;

public class MultiPlayerVideoPresentation implements AdEnabledVideoPresentation {

    public final PlaybackSession mPlaybackSession;
    public final VideoSpecification mVideoSpecification;
    public final VideoPlayer mPrimaryVideoPlayer;
    public final VideoPresentationEventReporter mVideoPresentationEventReporter;
    public final DiagnosticsController mDiagController;
    public final VideoPlayerLifecyleEventHandler mVideoPlayerLifecyleEventHandler;
    public final VerificationLogger mVerificationLogger;
    public final File mStoragePath;
    public final VideoPlayerProxy mVideoPlayerProxy;
    public final AdEnabledPlaybackManager mAdEnabledPlaybackManager;
    public final VideoOptions mVideoOptions;
    public final UserWatchSessionIdManager mUserWatchSessionIdManager;
    /**
     * Flipped once by terminate through compareAndSet, and read by setRenderingSettings and
     * prepareAsync to turn them into no-ops afterwards.
     */
    public final AtomicBoolean mIsTerminated = new AtomicBoolean(false);

    @Inject
    public MultiPlayerVideoPresentation(
            @Nonnull final PlaybackSession playbackSession,
            @Nonnull final VideoSpecification videoSpecification,
            @Nonnull final VideoPlayer primaryVideoPlayer,
            @Nonnull final VideoPresentationEventReporter videoPresentationEventReporter,
            @Nonnull final DiagnosticsController diagController,
            @Nonnull final VideoPlayerLifecyleEventHandler videoPlayerLifecyleEventHandler,
            @Nonnull final VerificationLogger verificationLogger,
            @Nonnull final File storagePath,
            @Nonnull final VideoPlayerProxy videoPlayerProxy,
            @Nonnull final AdEnabledPlaybackManager manager,
            @Nonnull final VideoOptions videoOptions,
            @Nonnull final UserWatchSessionIdManager userWatchSessionIdManager) {

        mPlaybackSession = Preconditions.checkNotNull(playbackSession, "playbackSession");
        mVideoSpecification = Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        mPrimaryVideoPlayer = Preconditions.checkNotNull(primaryVideoPlayer, "primaryVideoPlayer");
        mVideoPresentationEventReporter = Preconditions.checkNotNull(videoPresentationEventReporter, "videoPresentationEventReporter");
        mDiagController = Preconditions.checkNotNull(diagController, "diagnosticsController");
        mVideoPlayerLifecyleEventHandler = Preconditions.checkNotNull(videoPlayerLifecyleEventHandler, "videoPlayerLifecyleEventHandler");
        mVerificationLogger = Preconditions.checkNotNull(verificationLogger, "verificationLogger");
        // The only argument that is not null-checked, so a null storage path is stored and later
        // passed to session and player preparation.
        mStoragePath = storagePath;
        mVideoPlayerProxy = Preconditions.checkNotNull(videoPlayerProxy, "videoPlayerProxy");
        mAdEnabledPlaybackManager = Preconditions.checkNotNull(manager, "manager");
        mVideoOptions = Preconditions.checkNotNull(videoOptions, "videoOptions");
        mUserWatchSessionIdManager = Preconditions.checkNotNull(userWatchSessionIdManager, "userWatchSessionIdManager");

        //this is a circular dependency between the presentation event handler and the presentation
        videoPlayerLifecyleEventHandler.mPresentation = this;
    }

    @Override
    public VideoSpecification getSpecification() {
        return mVideoSpecification;
    }

    @Override
    public File getStoragePath() {
        return mStoragePath;
    }

    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings settings) {
        // Checked before the null check on settings, so after terminate even a null argument is
        // ignored rather than rejected.
        if (mIsTerminated.get()) {
            DLog.warnf("Ignoring setRenderingSettings call for %s", this);
            return;
        }

        Preconditions.checkNotNull(settings, "settings");
        mPlaybackSession.start(settings);
        mDiagController.setRenderingSettings(settings);
        mPrimaryVideoPlayer.setRenderingSettings(settings);
        mAdEnabledPlaybackManager.setRenderingSettings(settings);
    }

    @Override
    public boolean addAdPlanUpdateListener(final AdPlanUpdateListener listener) {
        Preconditions.checkNotNull(listener, "listener");
        return mAdEnabledPlaybackManager.addAdPlanUpdateListener(listener);
    }

    @Override
    @Deprecated
    public void setListener(VideoPresentationEventListener listener) {
        // Adds the listener to the lifecycle handler, not to a player; that same handler is what
        // prepareAsync registers with the primary player.
        mVideoPlayerLifecyleEventHandler.addConcreteListener(
                Preconditions.checkNotNull(listener, "videoPresentationEventListener"));
    }

    @Override
    public void setAdEventListener(final AdEnabledVideoEventListener adEventListener) {
        mAdEnabledPlaybackManager.setAdEventListener(adEventListener);
    }

    @Override
    public VideoOptions getVideoOptions() {
        return mVideoOptions;
    }

    @Override
    public PlaybackEventReporter getReporter() {
        return mVideoPresentationEventReporter.getPlaybackReporter();
    }

    @Override
    public VideoPlayer getPlayer() {
        // Returns the proxy rather than mPrimaryVideoPlayer, so callers do not hold the primary
        // player directly.
        return mVideoPlayerProxy;
    }

    @Override
    public AdPlan getAdPlan() {
        // Read from the session's context on every call, so it returns whatever plan the session
        // holds at that moment.
        return mPlaybackSession.getContext().getAdPlan();
    }

    @Override
    public DiagnosticsController getDiagnosticsController() {
        return mDiagController;
    }

    @Override
    public void prepareAsync() throws MediaException {
        if (mIsTerminated.get()) {
            DLog.warnf("Ignoring prepareAsync call for %s", this);
            return;
        }

        DLog.logf("MultiPlayerVideoPresenation - calling prepareAsync on DAG path.");

        // The watch session id is fetched or created by the manager, keyed by the title id, so
        // reporting is tied to that title before any preparation starts.
        mVideoPresentationEventReporter.initialize(this,
                mUserWatchSessionIdManager.getOrCreate(mVideoSpecification.mTitleId));

        mVerificationLogger.initialize(this);

        // The lifecycle handler is added before the player is prepared, so it is already
        // registered when preparation begins.
        mPrimaryVideoPlayer.addListener(mVideoPlayerLifecyleEventHandler);
        // The third argument is passed as null; the audio and video URLs come from the
        // specification.
        mPlaybackSession.prepare(
                mVideoSpecification,
                mStoragePath,
                null,
                mVideoSpecification.mAudioVideoUrls);
        mPrimaryVideoPlayer.prepareAsync(mVideoSpecification, mStoragePath);
        // Casts the ad manager to AdPlaybackStateMachine, so a manager that is not one throws
        // ClassCastException here, after the session and player have already been prepared. The
        // cast object is registered as a presentation listener before the manager is initialized.
        setListener((AdPlaybackStateMachine) mAdEnabledPlaybackManager);
        mAdEnabledPlaybackManager.initialize();
    }

    @Override
    public void terminate(final boolean release) {
        // compareAndSet lets exactly one caller, even across threads, switch the flag from false
        // to true; every later call only logs a warning.
        if (!mIsTerminated.compareAndSet(false, true)) {
            DLog.warnf("Ignoring rogue terminate call for %s", this);
            return;
        }

        // The session, the primary player and the ad manager are all shut down with the same
        // release flag before the timeline monitor is touched.
        mPlaybackSession.terminate(release, null);
        mPrimaryVideoPlayer.terminate(release, null);
        mAdEnabledPlaybackManager.shutdown(release);

        if (release) {
            // stop monitoring only the primary player
            final TimelineMonitor timelineMonitor = mPlaybackSession.getResources().getTimelineMonitor();
            // Throws IllegalStateException if the monitor's executor has already been shut down,
            // which is what the false branch below does.
            Preconditions.checkState(!timelineMonitor.mScheduledExecutor.isShutdown(), "Cannot call after shutdown()");
            // With release true, only this presentation's primary player is removed, and any other
            // monitored players and the monitor itself keep running.
            timelineMonitor.mMonitoredPlayers.remove(mPrimaryVideoPlayer);
        } else {
            // stop all monitoring and shut the monitor down
            final TimelineMonitor timelineMonitor = mPlaybackSession.getResources().getTimelineMonitor();
            timelineMonitor.mMonitoredPlayers.clear();
            // With release false, every player is dropped, the scheduled monitoring is cancelled
            // without interrupting a run in progress, and the executor is shut down.
            timelineMonitor.mMonitoringFuture.cancel(false);
            timelineMonitor.mScheduledExecutor.shutdown();
        }
    }
}
