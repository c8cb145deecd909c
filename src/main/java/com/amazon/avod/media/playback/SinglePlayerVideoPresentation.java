package com.amazon.avod.media.playback;

import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.qahooks.VerificationLogger;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * SinglePlayerVideoPresentation is the implementation of {@link VideoPresentation} that allows for
 * the rendering of a specific video asset referenced by the {@link VideoSpecification} passed to
 * the constructor.  It uses some other object that implements {@link VideoPlayer} to provide the
 * actual playback functions.
 */
public class SinglePlayerVideoPresentation implements VideoPresentation {

    @Nonnull
    public final VideoSpecification mSpec;
    @Nonnull
    public final VideoOptions mVideoOptions;
    @Nonnull
    public final VideoPlayer mPlayer;
    @Nonnull
    public final VideoPresentationEventReporter mReporter;
    @Nonnull
    public final DiagnosticsController mDiagController;
    @Nonnull
    public final VerificationLogger mVerificationLogger;
    @Nonnull
    public final UserWatchSessionIdManager mUserWatchSessionIdManager;
    @Nonnull
    public final VideoPlayerLifecyleEventHandler mEventProxy;
    public final File mStoragePath;

    /**
     * Initializes a new instance.
     *
     * @param spec the specification of the asset being played.
     * @param videoOptions the configuration of the player.
     * @param player the {@link VideoPlayer} that drives this renderer.
     * @param reporter a {@link VideoPresentationEventReporter} for audit logging of media playback events.
     * @param diagController a {@link DiagnosticsController} for centralized management of the
     * diagnostics information and overlays attached to the underlying player.
     * @param eventProxy an event proxy that the player will report to.
     * @param storagePath the directory to use for storage of the assets.
     * @param verificationLogger the logger that is initialized with this presentation.
     * @param userWatchSessionIdManager the manager that stores and determines the user watch session Id
     *     to correlate playback events
     *
     * @see VideoPlayer
     */
    public SinglePlayerVideoPresentation(
            @Nonnull final VideoSpecification spec,
            @Nonnull final VideoOptions videoOptions,
            @Nonnull final VideoPlayer player,
            @Nonnull final VideoPresentationEventReporter reporter,
            @Nonnull final DiagnosticsController diagController,
            @Nonnull final VideoPlayerLifecyleEventHandler eventProxy,
            final File storagePath,
            @Nonnull final VerificationLogger verificationLogger,
            @Nonnull final UserWatchSessionIdManager userWatchSessionIdManager) {
        // Every argument except storagePath is checked for null, so a null one makes construction
        // fail with NullPointerException.
        mSpec = Preconditions.checkNotNull(spec, "mSpec parameter cannot be null.");
        mVideoOptions = Preconditions.checkNotNull(videoOptions, "mVideoOptions parameter cannot be null");
        mPlayer = Preconditions.checkNotNull(player, "mPlayer parameter cannot be null.");
        mReporter = Preconditions.checkNotNull(reporter, "mReporter parameter cannot be null.");
        mDiagController = Preconditions.checkNotNull(
                diagController, "mDiagController parameter cannot be null.");
        mVerificationLogger = Preconditions.checkNotNull(verificationLogger, "verificationLogger parameter cannot be null.");
        mUserWatchSessionIdManager = Preconditions.checkNotNull(userWatchSessionIdManager, "userWatchSessionIdManager");
        mEventProxy = Preconditions.checkNotNull(eventProxy, "mEventProxy parameter cannot be null.");
        // Binds the handler to this presentation so its listener callbacks receive it. A handler
        // passed to a second presentation would then report that later presentation instead.
        mEventProxy.mPresentation = this;
        mStoragePath = storagePath;
    }

    @Override
    public DiagnosticsController getDiagnosticsController() {
        return mDiagController;
    }

    @Override
    public VideoPlayer getPlayer() {
        return mPlayer;
    }

    @Override
    public PlaybackEventReporter getReporter() {
        // Returns the playback reporter held by the event reporter, not mReporter itself.
        return mReporter.getPlaybackReporter();
    }

    @Override
    public VideoSpecification getSpecification() {
        return mSpec;
    }

    @Override
    public File getStoragePath() {
        return mStoragePath;
    }

    @Nonnull
    @Override
    public VideoOptions getVideoOptions() {
        return mVideoOptions;
    }

    @Override
    public void prepareAsync() throws MediaException {
        // mMimeType must be non-null or the comparison below throws. The chosen key must also be
        // non-null, because getOrCreate rejects null.
        final String assetId;

        // ASIN-based specifications are keyed by their title id, all others by their URL
        if (mSpec.mMimeType.equals("video/aiv-asin")) {
            assetId = mSpec.mTitleId;
        } else {
            assetId = mSpec.mUrl;
        }

        // The same asset id keeps yielding the same session id until set replaces it, so repeated
        // prepares of one title share one id.
        final String userWatchSessionId = mUserWatchSessionIdManager.getOrCreate(assetId);

        // The reporter and verification logger are initialized before the player is prepared, so
        // both are ready for the first events it emits.
        mReporter.initialize(this, userWatchSessionId);
        mVerificationLogger.initialize(this);

        // Registered before prepareAsync so that no prepared or error event raised during
        // preparation is missed.
        mPlayer.addListener(mEventProxy);
        DLog.logf("Preparing presentation for: %s", mSpec);
        mPlayer.prepareAsync(mSpec, mStoragePath);
    }

    @Override
    public void setListener(@Nonnull final VideoPresentationEventListener listener) {
        Preconditions.checkNotNull(listener, "listener");
        mEventProxy.addConcreteListener(listener);
    }

    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings settings) {
        Preconditions.checkNotNull(settings, "settings");
        // The diagnostics controller receives the settings before the player applies them.
        mDiagController.setRenderingSettings(settings);
        mPlayer.setRenderingSettings(settings);
    }

    @Override
    public void terminate(final boolean fromActivityOnDestroy) {
        DLog.logf("Terminating presentation for: %s", mSpec);
        // A null exception means this termination has no error cause.
        mPlayer.terminate(fromActivityOnDestroy, null);
    }
}
