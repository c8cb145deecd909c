package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.ads.AdEnabledVideoEventListener;
import com.amazon.avod.media.ads.AdEnabledVideoPresentation;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.state.AdPlanUpdateListener;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Objects;

/**
 * A wrapper for a {@link VideoPresentation} which substitutes an {@link AdEnabledVideoPlayer} for this single playback
 * session. Existing code continues to interact with a single {@link VideoPresentation} per playback session, while
 * this wrapper delegates to the primary {@link VideoPresentation} and to an {@link AdEnabledPlaybackManager}.
 *
 */
@Deprecated
public class MultiPlayerVideoPresentation implements AdEnabledVideoPresentation {

    /**
     * The primary presentation supplies diagnostics, reporter, specification and storage path. The
     * manager supplies lifecycle, listeners and the ad plan.
     */
    public final VideoPresentation mPrimaryPresentation;
    public final AdEnabledPlaybackManager mPlaybackManager;
    public final AdEnabledVideoPlayer mAdPlayer;
    public final TimelineMonitor mTimelineMonitor;
    public final VideoOptions mVideoOptions;

    public MultiPlayerVideoPresentation(
            final VideoPresentation aPrimaryPresentation, final AdEnabledVideoPlayer aAdPlayer,
            final AdEnabledPlaybackManager aPlaybackManager, final TimelineMonitor aTimelineMonitor,
            final VideoOptions aVideoOptions) {
        // All collaborators are required, and a null throws NullPointerException at construction.
        this.mPrimaryPresentation = Preconditions.checkNotNull(aPrimaryPresentation, "primaryPresentation");
        this.mPlaybackManager = Preconditions.checkNotNull(aPlaybackManager, "manager");
        this.mAdPlayer = Preconditions.checkNotNull(aAdPlayer, "adPlayer");
        this.mTimelineMonitor = Preconditions.checkNotNull(aTimelineMonitor, "timelineMonitor");
        this.mVideoOptions = Preconditions.checkNotNull(aVideoOptions, "videoOptions");
    }

    @Override
    public void prepareAsync() throws MediaException {
        // Preparation is driven by the playback manager.
        mPlaybackManager.initialize();
    }

    /**
     * The wrapper passes itself, so presentation events refer to this object rather than the
     * primary presentation.
     */
    @Override
    public void setListener(final VideoPresentationEventListener aListener) {
        // We just set the listener on the manager.
        mPlaybackManager.setPresentationEventListener(this, aListener);
    }

    @Override
    public void setAdEventListener(final AdEnabledVideoEventListener aListener) {
        mPlaybackManager.setAdEventListener(aListener);
    }

    @Override
    public void setRenderingSettings(final VideoRenderingSettings aSettings) {
        Preconditions.checkNotNull(aSettings, "settings");
        // We just apply the settings to the entire playback manager.
        mPlaybackManager.setRenderingSettings(aSettings);
    }

    @Override
    public void terminate(final boolean aPlaybackCompleted) {
        // The manager is shut down before the timeline monitor is touched in either branch.
        mPlaybackManager.shutdown(aPlaybackCompleted);

        // On completion, only the primary player stops being monitored and the monitor keeps
        // running. A null primary player throws NullPointerException. A monitor already shut down
        // throws IllegalStateException.
        if (aPlaybackCompleted) {
            // Stop monitoring only the primary player.
            final VideoPlayer primaryPlayer = mPrimaryPresentation.getPlayer();
            Objects.requireNonNull(primaryPlayer);
            Preconditions.checkState(!mTimelineMonitor.mScheduledExecutor.isShutdown(), "Cannot call after shutdown()");
            mTimelineMonitor.mMonitoredPlayers.remove(primaryPlayer);
        } else {
            // Clear all monitored players and shut the monitor down.
            mTimelineMonitor.mMonitoredPlayers.clear();
            mTimelineMonitor.mMonitoringFuture.cancel(false);
            mTimelineMonitor.mScheduledExecutor.shutdown();
        }
    }

    @Override
    public DiagnosticsController getDiagnosticsController() {
        // We just return whatever came from the primary presentation object.
        return mPrimaryPresentation.getDiagnosticsController();
    }

    /**
     * Callers get the ad-enabled player, not the primary presentation's player.
     */
    @Override
    public VideoPlayer getPlayer() {
        // We return the ad-enabled player rather than the primary presentation's player.
        return mAdPlayer;
    }

    @Override
    public PlaybackEventReporter getReporter() {
        // We just return whatever came from the primary presentation object.
        return mPrimaryPresentation.getReporter();
    }

    @Override
    public VideoSpecification getSpecification() {
        // We just return whatever came from the primary presentation object.
        return mPrimaryPresentation.getSpecification();
    }

    @Override
    public File getStoragePath() {
        // We just return the one from the primary presentation object.
        return mPrimaryPresentation.getStoragePath();
    }

    @Override
    public VideoOptions getVideoOptions() {
        return mVideoOptions;
    }

    @Override
    public AdPlan getAdPlan() {
        // The plan comes from the playback manager; the primary presentation has no ad plan.
        return mPlaybackManager.getPlan();
    }

    @Override
    public boolean addAdPlanUpdateListener(final AdPlanUpdateListener aAdPlanUpdateListener) {
        return mPlaybackManager.addAdPlanUpdateListener(aAdPlanUpdateListener);
    }
}
