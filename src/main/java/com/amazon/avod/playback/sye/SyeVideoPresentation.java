/*
 * Bundles one playback session's specification, options, player, reporter, event proxy,
 * diagnostics and executor, each required non-null at construction. Most calls are plain getters
 * or are forwarded to the wrapped VideoPlayer: prepareAsync passes the stored specification with
 * no storage path, and rendering settings go to both the player and the diagnostics controller.
 * Listeners are added to the event proxy rather than stored here.
 */
package com.amazon.avod.playback.sye;

import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Implementation of {@link VideoPresentation} for SYE. */
public class SyeVideoPresentation implements VideoPresentation {

    public final VideoSpecification mVideoSpecification;
    public final VideoOptions mVideoOptions;
    public final VideoPlayer mVideoPlayer;
    public final PlaybackEventReporter mReporter;
    public final ScheduledExecutorService mExecutor;
    public final VideoPlayerLifecyleEventHandler mEventProxy;
    public final DiagnosticsController mDiagnosticsController;

    public SyeVideoPresentation(
            @Nonnull VideoSpecification videoSpecification,
            @Nonnull VideoOptions videoOptions,
            @Nonnull VideoPlayer videoPlayer,
            @Nonnull PlaybackEventReporter reporter,
            @Nonnull VideoPlayerLifecyleEventHandler eventProxy,
            @Nonnull DiagnosticsController diagnosticsController,
            @Nonnull ScheduledExecutorService scheduledExecutorService) {
        mVideoSpecification = Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        mVideoOptions = Preconditions.checkNotNull(videoOptions, "videoOptions");
        mVideoPlayer = Preconditions.checkNotNull(videoPlayer, "videoPlayer");
        mReporter = Preconditions.checkNotNull(reporter, "reporter");
        mEventProxy = Preconditions.checkNotNull(eventProxy, "eventProxy");
        mDiagnosticsController = Preconditions.checkNotNull(diagnosticsController, "diagnosticsController");
        mExecutor = Preconditions.checkNotNull(scheduledExecutorService, "scheduledExecutorService");
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public VideoPlayer getPlayer() {
        return mVideoPlayer;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public VideoSpecification getSpecification() {
        return mVideoSpecification;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public PlaybackEventReporter getReporter() {
        return mReporter;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public File getStoragePath() {
        // Always null, which matches prepareAsync passing a null storage path to the player.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public DiagnosticsController getDiagnosticsController() {
        return mDiagnosticsController;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public VideoOptions getVideoOptions() {
        return mVideoOptions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void prepareAsync() throws MediaException {
        // The player keeps this specification; in the Sye player it may be used later by
        // setRenderingSettings.
        mVideoPlayer.prepareAsync(mVideoSpecification, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRenderingSettings(@Nonnull VideoRenderingSettings videoRenderingSettings) {
        // The player gets the settings before the diagnostics controller.
        mVideoPlayer.setRenderingSettings(videoRenderingSettings);
        mDiagnosticsController.setRenderingSettings(videoRenderingSettings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void terminate(boolean terminateDueToRecoverableError) {
        mExecutor.shutdown();

        mVideoPlayer.terminate(false, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setListener(@Nonnull VideoPresentationEventListener listener) {
        // Listeners are added to the shared event proxy, so more than one listener can be
        // registered.
        mEventProxy.addConcreteListener(listener);
    }
}
