package com.amazon.avod.playback.player;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.drm.DrmDecryptionContextFactory;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporterInterface;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporterInterface;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlayerHeuristicReporterInterface;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.AVSyncDebugReporter;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.event.playback.SubtitleEngineShutdownEvent;
import com.amazon.avod.playback.player.actions.InitializeAction;
import com.amazon.avod.playback.player.actions.LaunchAction;
import com.amazon.avod.playback.player.actions.ShutdownAction;
import com.amazon.avod.playback.player.states.PlaybackState;
import com.amazon.avod.playback.player.states.PlaybackStateContext;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Renderer integration for video playback.
 *
 * Drives playback through the PlaybackStateMachine and the AV Renderer.
 */
public class VideoPlaybackEngine
{
    public final RendererScheme mRendererScheme;
    public final PlaybackStateMachine mStateMachine;
    public final VideoRenderer mRenderer;
    public final VideoPlaybackTimeline mTimeline;
    /**
     * This stays null until setSubtitlesEngine is called. getSubtitlesEngine fails before then,
     * and close with shouldResetSubtitleEngine set dereferences it directly.
     */
    public SubtitlesEngine mSubtitlesEngine;

    /**
     * Constructs a VideoPlaybackEngine aware of the AV Renderer and the PlaybackStateMachine.
     *
     * @param mediaEventProcessor Channel through which playback events are propagated for reporting.
     * @param decryptionContextFactory Factory that provides the DRM-specific components necessary to manage DRM in PlaybackStateMchine AND its components
     * @param playbackConfig Gives access to the large variety of global 'knobs' that could possible be used globally.
     * @param videoRenderer AV Renderer to play media
     * @param mediaProfiler Sink for media profiling events during the lifetime of playback
     * @param rendererScheme Renderer scheme being used
     * @param aloysiusPlaybackReporter Sink for video playback metrics reporting
     */
    public VideoPlaybackEngine(
            @Nonnull final PlaybackEventTransport mediaEventProcessor,
            @Nonnull final DrmDecryptionContextFactory decryptionContextFactory,
            @Nonnull final PlaybackConfig playbackConfig,
            @Nonnull final VideoRenderer videoRenderer,
            @Nonnull final MediaProfiler mediaProfiler,
            @Nonnull final RendererScheme rendererScheme,
            @Nonnull final AloysiusPlaybackReporterInterface aloysiusPlaybackReporter,
            @Nonnull final AloysiusInteractionReporterInterface aloysiusInteractionReporter,
            @Nonnull final AloysiusPlayerHeuristicReporterInterface aloysiusPlayerHeuristicReporter,
            @Nonnull final ManifestCapturerInterface smoothStreamManifestCapturer,
            @Nonnull final RendererSchemeController rendererSchemeController,
            @Nonnull final AVSyncDebugReporter avSyncDebugReporter)
    {
        // The same timeline instance is handed to the state machine, so getCurrentPositionInNanos
        // reads the position the state machine works with.
        final VideoPlaybackTimeline timeline = new VideoPlaybackTimeline(videoRenderer);
        final PlaybackStateMachine stateMachine = new PlaybackStateMachine(
                mediaEventProcessor,
                decryptionContextFactory,
                playbackConfig,
                videoRenderer,
                timeline,
                mediaProfiler,
                rendererScheme,
                aloysiusPlaybackReporter,
                aloysiusInteractionReporter,
                aloysiusPlayerHeuristicReporter,
                smoothStreamManifestCapturer,
                rendererSchemeController,
                avSyncDebugReporter);
        playbackConfig.mIsOutputDisplayChangeSupported.getValue();

        // Both the state machine and the timeline are built above, so these checks can only fail
        // on videoRenderer or rendererScheme.
        mStateMachine = checkNotNull(stateMachine, "stateMachine");

        mRenderer = checkNotNull(videoRenderer, "renderer");
        mTimeline = checkNotNull(timeline, "timeline");
        mRendererScheme = checkNotNull(rendererScheme, "rendererScheme");
    }

    /**
     * Closes the playback engine and releases resources. Also provides an option to reset the subtitles engine after close completes.
     *
     * <p>Blocks until all of the components are shutdown.
     *
     * @param shouldReleaseVideoRenderResources shall we ask the renderer to release its video outputs as part of this
     *                                          teardown.
     * @param shouldResetSubtitleEngine shall we ask the subtitle logic to reset after this close - allows code to put subtitle engine logic back into a default
     * state similar to playback logic.
     */
    public void close(final boolean shouldReleaseVideoRenderResources, final boolean shouldResetSubtitleEngine) {
        // The flag is set before the ShutdownAction is enqueued and before the join.
        mStateMachine.mIsShutdownEnqueued = true;

        final Stopwatch stopwatch = Stopwatch.createStarted(Tickers.ANDROID_TICKER);
        DLog.logf("Starting shutdown, joining threads.");

        try {
            mStateMachine.enqueueAction(new ShutdownAction(shouldReleaseVideoRenderResources));
            // This blocks until the worker thread exits. Calling close from that worker thread
            // would make the join wait for itself and never return.
            mStateMachine.mWorkerThread.join();
        } catch (final InterruptedException ex) {
            // An interrupt abandons the wait. The rest of close still runs, possibly while the
            // worker thread is still alive.
            DLog.exceptionf(ex, "Interrupted while waiting for components to shut down.");
        }

        stopwatch.stop();
        // The elapsed time is measured with the Android ticker and covers both the enqueue and the
        // join.
        DLog.logf("Shutdown complete in %s.", new TimeSpan(stopwatch));

        // Requires setSubtitlesEngine to have been called. The reset runs only after the worker
        // thread has finished or the wait was interrupted.
        if (shouldResetSubtitleEngine) {
            // Put the subtitles engine back into its default state and announce its shutdown
            mSubtitlesEngine.mIsSubtitlesEngineInitialized = false;
            mSubtitlesEngine.mShouldStartSubtitleStreamAfterFlushOrRestart = true;
            final EventDispatcher eventTransport = mSubtitlesEngine.mPlaybackEventTransport;
            // With no event transport, the reset still happens but no shutdown event is posted.
            if (eventTransport != null) {
                eventTransport.postEvent(new SubtitleEngineShutdownEvent(TimeSpan.ZERO, mSubtitlesEngine.mSubtitlesAggregator));
            }
        }
    }

    /**
     * Retrieves the current playhead position in nanoseconds.
     *
     * @return The playhead position in nanoseconds.
     */
    public long getCurrentPositionInNanos()
    {
        // While a timeline override is in effect, this can return the override time rather than
        // the renderer's timestamp.
        return mTimeline.getCurrentPlayTimeInNanos();
    }

    /**
     * Retrieves the state of the PlaybackStateMachine
     *
     * @return the state of the PlaybackStateMachine
     */
    public PlaybackState getPlaybackState()
    {
        return mStateMachine.mState.getState();
    }

    /**
     * Get the {@link SubtitlesEngine} for playback.
     *
     * @return the {@link SubtitlesEngine}.
     */
    public SubtitlesEngine getSubtitlesEngine() {
        Preconditions.checkState(mSubtitlesEngine != null, "Invoke setSubtitlesEngine() first!");
        return mSubtitlesEngine;
    }

    /**
     * Initializes the playback engine in preparation for playback.
     *
     * @param audioFormat The {@link AudioFormat} of the stream being prepared for playback
     */
    public void initialize(final AudioFormat audioFormat)
    {
        // Holding the state machine lock makes the state check, the thread start and the enqueue
        // run together. A second initialize fails either at checkState or at Thread.start, which
        // may be called only once.
        synchronized (mStateMachine) {
            Preconditions.checkState(mStateMachine.mState.getState() == PlaybackState.Uninitialized);
            mStateMachine.mWorkerThread.setName("AIV.Player.PlaybackStateMachine");
            mStateMachine.mWorkerThread.start();
            mStateMachine.enqueueAction(new InitializeAction(audioFormat));
        }
    }

    /**
     * Launches playback with the specified configuration.
     *
     * <p>The launch is enqueued and handled asynchronously by the state machine.
     *
     * @param videoRenderingSettings contains video rendering specific settings
     * @param manifestPlaybackUrl The URL of the manifest to play.
     * @param drmScheme the scheme for encryption, none when not encrypted
     * @param requestedRendererSchemeType Type of video renderer requested.
     * @param isLive shall we treat the content playing as live?
     */
    public void launchPlayback(
            final VideoRenderingSettings videoRenderingSettings,
            final String manifestPlaybackUrl,
            final DrmScheme drmScheme,
            final RendererSchemeType requestedRendererSchemeType,
            final boolean isLive)
    {
        // The call returns immediately. The action is queued behind earlier ones, such as
        // InitializeAction, and runs on the worker thread.
        mStateMachine.enqueueAction(new LaunchAction(videoRenderingSettings, manifestPlaybackUrl, drmScheme, requestedRendererSchemeType, isLive));
    }

    /**
     * Sets the multiplier applied for playback speed.
     *
     * @param playbackSpeed value multiplier
     */
    public void setPlaybackSpeed(final float playbackSpeed)
    {
        // This goes straight to the renderer without passing through the state machine queue, and
        // no range check is made here.
        mRenderer.setPlaybackSpeed(playbackSpeed);
    }

    /**
     * Sets the {@link SubtitlesEngine} to use for playback.
     *
     * @param subtitlesEngine {@link SubtitlesEngine}
     */
    public void setSubtitlesEngine(final SubtitlesEngine subtitlesEngine) {
        checkNotNull(subtitlesEngine, "subtitlesEngine");
        mSubtitlesEngine = subtitlesEngine;
        // The engine is stored both here and in the state context so that the states see the same
        // instance. The state factory's context must already exist.
        final PlaybackStateContext stateContext = mStateMachine.mStateFactory.mStateContext;
        Objects.requireNonNull(stateContext);
        checkNotNull(subtitlesEngine, "subtitlesEngine");
        stateContext.mSubtitlesEngine = subtitlesEngine;
    }


    /**
     * Sets the multiplier applied to the volume of the output audio.
     *
     * @param volume 1.0f is normal volume, 0.0f disables audio output.  Must not be negative.
     */
    public void setVolume(final float volume)
    {
        // Zero is accepted and silences output. Values above 1.0 are not rejected here.
        checkArgument(volume >= 0.0f, "volume cannot be negative.");
        mRenderer.setVolume(volume);
    }

    /**
     * Sets the desired zoom level and whether to animate such change.
     *
     * <p>The zoom level is only applied while playing, buffering, seeking or paused.
     */
    public void setZoomLevel(final PlaybackZoomLevel zoomLevel, final boolean animated) throws PlaybackException
    {
        // In any other state the request is ignored without an error and is not remembered for
        // later.
        final PlaybackState currentState = getPlaybackState();
        if (currentState == PlaybackState.Playing
                || currentState == PlaybackState.Buffering
                || currentState == PlaybackState.Seeking
                || currentState == PlaybackState.Paused)
        {
            mRenderer.setZoomLevel(zoomLevel, animated);
        }
    }

    public PlaybackStateMachine getPlayerStateMachine() {
        return mStateMachine;
    }
}
