/*
 * Builds the video playback engine and waits asynchronously until the engine reports that it has
 * loaded. execute creates the engine from the context's renderer scheme type and DRM scheme,
 * stores it in the context, sets audio, subtitles and the lifecycle profiler, registers this task
 * for events and enqueues a LoadAction. The task succeeds only when a PlaybackLoadedEvent arrives.
 * mIsStateActive, guarded by mStateMutex, makes the loaded event and executeAbort mutually
 * exclusive. Whichever arrives first while waiting unregisters the handler, the later one does
 * nothing, and only the event path reports success.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.event.playback.PlaybackLoadedEvent;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.player.actions.LoadAction;
import com.amazon.avod.playback.player.states.PlaybackStateContext;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.pmet.LifecycleProfilerMetrics;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;

public class PreparePlayerEngine extends AsyncResponseBasedTask {
    public final PlaybackSessionResources mPlaybackSessionResources;
    public final PlaybackSessionContext mPlaybackSessionContext;
    /**
     * True from the start of execute until the first loaded event or abort; only read or written
     * while holding mStateMutex.
     */
    public Boolean mIsStateActive = false;
    /**
     * The lock shared by execute, executeAbort and onPreparedEvent, so none of them runs while
     * another thread is inside one of the others.
     */
    public final Object mStateMutex = new Object();
    public final ManifestCapturerInterface mManifestCapturer;

    /**
     * Constructor for PreparePlayerEngine initialized with playbackSessionResources and playbackSessionContext
     * @param eventBus the event bus to watch for events
     * @param exceptionCallback the exception callback to notify for exceptions
     * @param playbackSessionResources the resources required for playback
     * @param playbackSessionContext the context for this playback session
     * @param manifestCapturerInterface the manifest capturer interface for capturing manifests
     */
    public PreparePlayerEngine(@Nonnull final EventBus eventBus,
                               @Nonnull final ExceptionCallback exceptionCallback,
                               @Nonnull final PlaybackSessionResources playbackSessionResources,
                               @Nonnull final PlaybackSessionContext playbackSessionContext,
                               @Nonnull final ManifestCapturerInterface manifestCapturerInterface) {
        super(eventBus, exceptionCallback);
        this.mPlaybackSessionResources = Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        this.mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
        this.mManifestCapturer = Preconditions.checkNotNull(manifestCapturerInterface, "manifestCapturer");
    }

    @Override
    public void execute() throws MediaException {
        synchronized (mStateMutex) {
            // The flag is set before the handler registers, so any PlaybackLoadedEvent delivered
            // after registration finds the task active.
            mIsStateActive = true;
            // Pick the unified or the main media event reporters depending on the Aloysius config
            final PlaybackMediaEventReporters mediaEventReporters;
            // The Aloysius config decides which reporter set feeds the engine; all four reporters
            // below come from the chosen set.
            if (AloysiusConfig.InstanceHolder.ALOYSIUS_CONFIG.shouldUnifyMediaEventReporters()) {
                mediaEventReporters = mPlaybackSessionResources.getMediaEventReporters();
            } else {
                mediaEventReporters = mPlaybackSessionResources.getMediaEventReportersMain();
            }
            // The DRM scheme read here is the one PrepareDRMScheme stores in the context.
            final VideoPlaybackEngine videoPlaybackEngine = mPlaybackSessionResources.getVideoPlaybackEngineFactory()
                    .createVideoPlaybackEngine(mPlaybackSessionContext.getRendererSchemeType(),
                            mPlaybackSessionContext.getDrmScheme(),
                            mediaEventReporters.getPlaybackReporter(),
                            mediaEventReporters.getAloysiusInteractionReporter(),
                            mediaEventReporters.getAloysiusPlayerHeuristicReporter(),
                            mManifestCapturer,
                            mediaEventReporters.getAloysiusDeviceReporter(),
                            mPlaybackSessionResources.getEventReporter().mPlaybackReporterView);

            // Both values must already be in the context; a null one throws a NullPointerException
            // after the engine has been built but before it is stored.
            final VideoSpecification videoSpecification = Preconditions.checkNotNull(
                    this.mPlaybackSessionContext.getVideoSpec(), "videoSpecification");
            final ContentSession contentSession = Preconditions.checkNotNull(this.mPlaybackSessionContext.getContentSession(), "contentSession");
            // Register playback engine with the services that need it
            this.mPlaybackSessionContext.setPlaybackEngine(videoPlaybackEngine);

            // Initialize audio
            videoPlaybackEngine.initialize(videoSpecification.mAudioFormat);

            // Subtitles
            videoPlaybackEngine.setSubtitlesEngine(this.mPlaybackSessionResources.getSubtitlesEngine());

            // Attach the lifecycle profiler to the state context
            final LifecycleProfiler lifecycleProfiler = mPlaybackSessionResources.getLifecycleProfiler();
            // The profiler is written straight into the engine's state context so its states can
            // record into the same profiler as the workflow.
            Preconditions.checkNotNull(lifecycleProfiler, "lifecycleProfiler");
            final PlaybackStateContext stateContext = videoPlaybackEngine.mStateMachine.mStateFactory.mStateContext;
            stateContext.mLifecycleProfiler = lifecycleProfiler;

            // Register for a PlaybackLoadedEvent
            this.mPlaybackSessionResources.getPlaybackEventTransport().registerEventBusHandler(this);

            // Add the LoadAction for the state machine
            videoPlaybackEngine.mStateMachine.enqueueAction(new LoadAction(videoSpecification, contentSession));
            // Ends the DAG_PREPARE metric started by PreparePlaybackSession once the load is
            // queued, not once it completes.
            this.mPlaybackSessionResources.getLifecycleProfiler().end(LifecycleProfilerMetrics.DAG_PREPARE);
        }
    }

    @Override
    public void executeAbort() {
        synchronized (mStateMutex) {
            // Abort unregisters only while still waiting; after success, or if execute never ran,
            // it does nothing, and it never reports success.
            if (mIsStateActive) {
                mIsStateActive = false;
                this.mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
            }
        }
    }

    @Subscribe
    public void onPreparedEvent(final PlaybackLoadedEvent playbackPreparedEvent) {
        synchronized (mStateMutex) {
            // Acts on the first loaded event while active only; events after success or abort find
            // the flag false and are ignored.
            if (mIsStateActive) {
                mIsStateActive = false;
                this.mPlaybackSessionContext.notifyPrimaryPlayerPrepared();
                final ContentSession contentSession = this.mPlaybackSessionContext.getContentSession();
                // A context without a content session throws an IllegalStateException here,
                // leaving the flag false and the handler registered.
                Preconditions.checkState(contentSession != null);
                // Restricts the content session to already buffered content once the player is
                // prepared.
                contentSession.setPlaybackRestrictedToBufferedContent(true);
                this.mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
                // Success is reported only after the handler is unregistered, so no further loaded
                // events reach this task.
                notifyTaskSuccess();
            }
        }
    }
}
