/*
 * Runs the playback engine as a state machine on one worker thread. Callers add actions with
 * enqueueAction, and StateLoop, run by that thread through pollQueue, enters a state and calls its
 * onExecute repeatedly while draining the action queue. For each polled action it asks the current
 * state which state comes next. The constructor wires the state factory, action queue,
 * error-reporting settings and the manifest-upload decision, all of which the loop reads later. A
 * MediaException raised while in a state becomes posted error or restart events, an optional
 * manifest upload and a move into the Error state, and the loop ends once the current state is
 * Shutdown.
 */
package com.amazon.avod.playback.player;

import amazon.android.config.ConfigurationValue;

import android.os.Process;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerConfig;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.drm.DrmDecryptionContextFactory;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.PlaybackWeblabs;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporterInterface;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporterInterface;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlayerHeuristicReporterInterface;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.AVSyncDebugReporter;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.event.playback.FatalPlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.PlaybackNeedsTerminationEvent;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.ActionType;
import com.amazon.avod.playback.player.states.PlaybackEngineState;
import com.amazon.avod.playback.player.states.PlaybackState;
import com.amazon.avod.playback.player.states.PlaybackStateContext;
import com.amazon.avod.playback.player.states.PlaybackStateFactory;
import com.amazon.avod.qos.ErrorReportingConfiguration;
import com.amazon.avod.qos.internal.metrics.QoSMetric;
import com.amazon.avod.threading.ProfiledThread;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Processes playback actions on a dedicated worker thread and moves the engine
 * between {@link PlaybackEngineState}s according to {@link PlaybackStateTransitionTable}.
 */
public class PlaybackStateMachine {
    /**
     * The underlying thread state machine is running on.
     */
    public final Thread mWorkerThread;

    /**
     * Queue available actions arrived from Player. This is a thread safe queue.
     */
    public final PlaybackActionQueue mActionQueue;
    /**
     * Converts player action to player state. Used by {@link PlaybackStateMachine}
     * to transition to correct state given an action.
     */
    public final PlaybackStateFactory mStateFactory;

    /**
     * Pointer to the current {@link PlaybackEngineState}.
     */
    public PlaybackEngineState mState;

    /**
     * Whether the worker thread priority is adjusted while actions are processed.
     */
    public final boolean mShouldChangeThreadPriorityBetweenStates;

    /**
     * Flag to check whether the PlaybackEngine is shutting down and not to throw
     * StateMachine not running exceptions if a shutdown action is already enqueued.
     */
    public volatile boolean mIsShutdownEnqueued;

    /**
     * Receives every error, restart and termination event the loop posts; the constructor rejects
     * null here with a NullPointerException.
     */
    public final PlaybackEventTransport mEventTransport;

    /**
     * Manifest upload for fatal errors, enabled either by weblab or by config,
     * limited to errors at or above the configured severity level.
     */
    public final ManifestCapturerInterface mManifestCapturer;
    /**
     * Turns an exception, its retriable flag and an HTTP code into the severity number that
     * decides whether a manifest is uploaded.
     */
    public final ErrorReportingConfiguration mErrorConfig;
    /**
     * Fixed at construction: true when the weblab is in treatment T1, otherwise taken from the
     * manifest capturer config value.
     */
    public final boolean mIsUploadManifestsWhenFatalEnabled;
    /**
     * The loop uploads a manifest only when the computed severity is less than or equal to this
     * number, so a higher value lets more errors trigger an upload.
     */
    public final int mErrorSeverityLevelToUploadManifest;
    /**
     * RendererSchemeController retains an instance of the VideoRenderers so they can be shared across states as they
     * are reallocated from an unconfigured state that owned them to one that reconfigures.
     */
    public final RendererSchemeController mRendererSchemeController;

    /**
     * Builds the action queue and state factory itself, so callers never share the queue directly;
     * the worker thread is created but not started here.
     */
    public PlaybackStateMachine(
            final PlaybackEventTransport eventTransport,
            final DrmDecryptionContextFactory decryptionContextFactory,
            final PlaybackConfig playbackConfig,
            final VideoRenderer videoRenderer,
            final VideoPlaybackTimeline playbackTimeline,
            final MediaProfiler mediaProfiler,
            final RendererScheme rendererScheme,
            final AloysiusPlaybackReporterInterface aloysiusPlaybackReporter,
            final AloysiusInteractionReporterInterface aloysiusInteractionReporter,
            final AloysiusPlayerHeuristicReporterInterface aloysiusPlayerHeuristicReporter,
            final ManifestCapturerInterface manifestCapturer,
            final RendererSchemeController rendererSchemeController,
            final AVSyncDebugReporter avSyncDebugReporter) {
        // The same queue instance goes to the state factory and into mActionQueue, which lets
        // states and enqueueAction feed the one queue that StateLoop drains.
        final PlaybackActionQueue actionQueue = new PlaybackActionQueue();
        final PlaybackStateMachineConfig config = PlaybackStateMachineConfig.SingletonHolder.INSTANCE;
        // Most constructor arguments are handed straight to the factory, which builds every state
        // from them; this class keeps only the transport, controller and capturer itself.
        final PlaybackStateFactory stateFactory = new PlaybackStateFactory(actionQueue, videoRenderer, eventTransport, playbackTimeline, mediaProfiler,
                NetworkConnectionManager.SingletonHolder.sInstance, decryptionContextFactory, playbackConfig,
                rendererScheme, aloysiusPlaybackReporter, aloysiusInteractionReporter, aloysiusPlayerHeuristicReporter, rendererSchemeController,
                avSyncDebugReporter);
        // A new ErrorReportingConfiguration is built for each state machine rather than passed in.
        final ErrorReportingConfiguration errorConfig = new ErrorReportingConfiguration();

        final ManifestCapturerConfig manifestConfig = ManifestCapturerConfig.INSTANCE;

        final boolean isFatalPostManifestEnabled;
        // The map lookup can return null, and that case falls through to the config value just
        // like any treatment other than T1.
        final MobileWeblab fatalPostManifestWl = PlaybackWeblabs.PLAYBACK_WEBLABS_MAP.get("AIVPLAYERS_250630");
        if (fatalPostManifestWl != null && WeblabTreatment.T1.equals(fatalPostManifestWl.getCurrentTreatment())) {
            DLog.logf("Fatal based PostManifest enabled by weblab %s", "AIVPLAYERS_250630");
            isFatalPostManifestEnabled = true;
        } else {
            // Reads the same config value that the next line assigns, so the logged choice always
            // matches the stored flag.
            DLog.logf("Fatal based PostManifest %s by config", manifestConfig.mIsUploadManifestsWhenFatalEnabled.getValue().booleanValue() ? "enabled" : "disabled");
            isFatalPostManifestEnabled = manifestConfig.mIsUploadManifestsWhenFatalEnabled.getValue().booleanValue();
        }
        final int errorSeverityLevelToUploadManifest = manifestConfig.getErrorSeverityLevelToUploadManifest();

        // The thread's body is pollQueue, so StateLoop.run executes on this thread once it is
        // started.
        mWorkerThread = new ProfiledThread(this::pollQueue,
                String.format(Locale.US, "%s:WorkerThread", PlaybackStateMachine.class.getSimpleName()), Profiler.TraceLevel.INFO);

        // Nothing in this class sets the flag to true; it only changes how renderer-initialize
        // errors are classified in the loop's MediaException handler.
        mIsShutdownEnqueued = false;
        mEventTransport = Preconditions.checkNotNull(eventTransport, "eventTransport");
        mActionQueue = Preconditions.checkNotNull(actionQueue, "actionQueue");
        mStateFactory = Preconditions.checkNotNull(stateFactory, "stateFactory");
        // Gives mState an Uninitialized value from construction on, so code that reads mState
        // before the loop runs never sees null.
        mState = mStateFactory.getState(PlaybackState.Uninitialized);

        // Read once here; changing the config value later has no effect on this instance.
        mShouldChangeThreadPriorityBetweenStates = Preconditions.checkNotNull(config, "playbackStateMachineConfig").mShouldChangeThreadPriorityBetweenStates.getValue();

        mManifestCapturer = Preconditions.checkNotNull(manifestCapturer, "manifestCapturer");
        mErrorConfig = Preconditions.checkNotNull(errorConfig, "errorConfig");
        mIsUploadManifestsWhenFatalEnabled = isFatalPostManifestEnabled;
        mErrorSeverityLevelToUploadManifest = errorSeverityLevelToUploadManifest;

        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
    }

    /**
     * The worker thread's loop: runs the states on their actions until the Shutdown state.
     */
    private void pollQueue() {
        // A new StateLoop is created on each call and holds this machine as its only state.
        new StateLoop(this).run();
    }

    /**
     * Adds an action to the queue that is processed by the worker thread.
     *
     * @param action
     *            action to take place on Player State Machine
     */
    public void enqueueAction(final Action action) {
        // Rejects null before logging, because the log line calls getActionType on the action.
        Preconditions.checkNotNull(action, "newAction");
        DLog.logf("Enqueue action: %s", action.getActionType());
        // Only adds the action; it takes effect when the worker thread next polls the queue after
        // a call to onExecute, not at once.
        mActionQueue.mActionsQueue.add(action);
    }

    /**
     * Configuration of the playback state machine.
     */
    public static class PlaybackStateMachineConfig extends MediaConfigBase {
        /**
         * Whether the worker thread priority is changed between playback states.
         */
        public final ConfigurationValue<Boolean> mShouldChangeThreadPriorityBetweenStates = newBooleanConfigValue(
                "playback_shouldChangeThreadPriorityBetweenStates", true);

        /// Singleton Support
        private PlaybackStateMachineConfig() { }
        /**
         * Holder idiom: INSTANCE is built when this nested class is first initialized, which the
         * JVM performs once, so no extra locking is needed.
         */
        public static final class SingletonHolder {
            public static final PlaybackStateMachineConfig INSTANCE = new PlaybackStateMachineConfig();

            private SingletonHolder() { }
        }
    }

    /**
     * Exposes the factory that the constructor built, the same one the loop uses to turn next
     * states into state objects.
     */
    public PlaybackStateFactory getStateFactory() {
        return mStateFactory;
    }

    /**
     * Holds the worker loop; it reads and writes fields of the owning machine directly, so it
     * keeps no state of its own apart from that reference.
     */
    public static final class StateLoop implements Runnable {
        public final PlaybackStateMachine mPlaybackStateMachine;

        public StateLoop(PlaybackStateMachine playbackStateMachine) {
            this.mPlaybackStateMachine = playbackStateMachine;
        }

        @Override
        public final void run() {
            PlaybackStateMachine playbackStateMachine = this.mPlaybackStateMachine;
            Objects.requireNonNull(playbackStateMachine);
            // Lower values are more favourable. This is the priority the loop starts at and falls
            // back to.
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            // The loop keeps its own pending next state here, separate from mState; it starts from
            // Uninitialized regardless of what the constructor put in mState.
            PlaybackEngineState playbackEngineState = playbackStateMachine.mStateFactory.getState(PlaybackState.Uninitialized);
            Stopwatch elapsedTimer = Stopwatch.createUnstarted(Tickers.ANDROID_TICKER);
            // Holds the last polled action and is passed to onEnter, so the first state entered
            // receives null.
            Action action = null;
            // The loop stops only when mState has become Shutdown, which happens after a Shutdown
            // state has been entered, run and exited.
            while (playbackStateMachine.mState.getState() != PlaybackState.Shutdown) {
                boolean isRetriable = false;
                try {
                    elapsedTimer.reset();
                    elapsedTimer.start();
                    DLog.logf("Entering playback state: %s", playbackEngineState.getClass().getSimpleName());
                    // mState is updated only after onEnter returns, so if onEnter throws, mState
                    // still points to the previous state when the error handler reads it.
                    playbackEngineState.onEnter(action);
                    playbackStateMachine.mState = playbackEngineState;
                    // Maps state ordinals to Android priorities.
                    if (playbackStateMachine.mShouldChangeThreadPriorityBetweenStates) {
                        // Ordinal 4 maps to the default priority and ordinal 5 to the display
                        // priority; every other ordinal uses the audio priority that the loop
                        // started at.
                        int ordinal = playbackEngineState.getState().ordinal();
                        if (ordinal == 4) {
                            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
                        } else if (ordinal != 5) {
                            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                        } else {
                            Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
                        }
                    }
                    // Cleared so that a non-null value further down means a polled action has
                    // chosen a new state in this pass.
                    playbackEngineState = null;
                    // Keep executing the current state until an action moves it to another state or it shuts down
                    while (true) {
                        PlaybackState state;
                        try {
                            playbackStateMachine.mState.onExecute();
                            PlaybackActionQueue playbackActionQueue = playbackStateMachine.mActionQueue;
                            Action polledAction;
                            // Consecutive actions of the same type collapse into the last one
                            for (polledAction = playbackActionQueue.mActionsQueue.poll(); polledAction != null; polledAction = playbackActionQueue.mActionsQueue.poll()) {
                                Action nextAction = playbackActionQueue.mActionsQueue.peek();
                                if (nextAction == null || nextAction.getActionType() != polledAction.getActionType()) {
                                    break;
                                }
                                DLog.logf("Skipping action due to duplication: %s", polledAction.getActionType());
                            }
                            // A null here means the queue was empty, and action keeps null until a
                            // later pass polls something.
                            action = polledAction;
                            if (polledAction != null) {
                                // A null next state means the current state does not handle this
                                // action, so the action is dropped and the same state keeps
                                // executing.
                                PlaybackState nextState = playbackStateMachine.mState.getNextState(polledAction);
                                if (nextState != null) {
                                    // A state may map an action back to its own state, for example
                                    // Seeking with Seek, and that state is then exited and entered
                                    // again with the new action.
                                    playbackEngineState = playbackStateMachine.mStateFactory.getState(nextState);
                                }
                                // A Shutdown action that no state handles raises a
                                // PlaybackException instead of being dropped like other unhandled
                                // actions.
                                if (polledAction.getActionType() == ActionType.Shutdown && playbackEngineState == null) {
                                    throw new PlaybackException(PlaybackException.PlaybackError.UNHANDLED_SHUTDOWN_ACTION, "Unhandled shutdown action. this should not happen!!");
                                } else if (playbackEngineState != null) {
                                    DLog.logf("Current state: %s, next: %s, action: %s", playbackStateMachine.mState.getState(), playbackEngineState.getState(), polledAction.getActionType());
                                }
                            }
                            state = playbackStateMachine.mState.getState();
                        } catch (Throwable th) {
                            // On any throwable the current state still gets its timing log and
                            // onExit before the throwable is rethrown; only a MediaException is
                            // caught further out, so any other throwable ends the worker thread.
                            elapsedTimer.stop();
                            DLog.logf("Spent %s in playback state: %s", TimeSpan.fromMicroseconds(elapsedTimer.elapsed(TimeUnit.MICROSECONDS)), playbackStateMachine.mState.getClass().getSimpleName());
                            playbackStateMachine.mState.onExit();
                            throw th;
                        }
                        // Keeps calling onExecute on the same state until a next state is chosen,
                        // except that a state reporting Shutdown ends the inner loop even without
                        // one.
                        if (playbackEngineState == null && state != PlaybackState.Shutdown) {
                            continue;
                        }
                        elapsedTimer.stop();
                        DLog.logf("Spent %s in playback state: %s", TimeSpan.fromMicroseconds(elapsedTimer.elapsed(TimeUnit.MICROSECONDS)), playbackStateMachine.mState.getClass().getSimpleName());
                        playbackStateMachine.mState.onExit();
                        break;
                    }
                } catch (MediaException e) {
                    DLog.exceptionf(e, "Transitioning playback states");
                    long playbackTimeInNanoseconds = playbackStateMachine.mState.getPlaybackTimeInNanoseconds();
                    MediaInternalErrorCode errorCode = e.getErrorCode();
                    int httpErrorCode;
                    // When a shutdown is already enqueued, the five renderer-initialize errors are
                    // treated as retriable; every other case is classified by its error code
                    // below.
                    if (!playbackStateMachine.mIsShutdownEnqueued || (!errorCode.equals(PlaybackException.PlaybackError.RENDERER_INITIALIZE_TIMEOUT) && !errorCode.equals(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED) && !errorCode.equals(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED_CODEC_CONFIG) && !errorCode.equals(PlaybackException.PlaybackError.RENDERER_INITIALIZE_NULL_SURFACE) && !errorCode.equals(PlaybackException.PlaybackError.RENDERER_INITIALIZE_INVALID_SURFACE))) {
                        // Three connectivity-related error codes are reported as retriable, and
                        // their HTTP code is taken from the posted event for the severity lookup.
                        if (errorCode.equals(PlaybackException.PlaybackError.CONTENT_BUFFERING_NO_DATA_CONNECTION) || errorCode.equals(PlaybackException.PlaybackError.PLAYBACK_CONTENT_BUFFERING_CONNECTION_RESTRICTED) || errorCode.equals(PlaybackException.PlaybackError.DOWNLOAD_CONTENT_BUFFERING_CONNECTION_RESTRICTED)) {
                            isRetriable = true;
                            RetriablePlaybackErrorEvent retriablePlaybackErrorEvent = new RetriablePlaybackErrorEvent(new TimeSpan(playbackTimeInNanoseconds), e);
                            playbackStateMachine.mEventTransport.postEvent(retriablePlaybackErrorEvent);
                            httpErrorCode = retriablePlaybackErrorEvent.getHttpErrorCode();
                        } else {
                            // Each of these four codes posts a single termination or restart event
                            // instead of a fatal error.
                            if (errorCode.equals(PlaybackException.PlaybackError.RENDERER_CONFIGURE_WITH_INVALID_SURFACE)) {
                                playbackStateMachine.mEventTransport.postEvent(new PlaybackNeedsTerminationEvent(e));
                            } else if (errorCode.equals(PlaybackException.PlaybackError.RENDERER_AUDIOTRACK_DIED_RESTART_PLAYER)) {
                                playbackStateMachine.mEventTransport.postEvent(new PlaybackRestartEvent(PlaybackRestartEvent.PLAYBACK_AUDIO_TRACK_DIED_RESTART, playbackTimeInNanoseconds, playbackTimeInNanoseconds, null, null, null, false, null, e.getMessage()));
                            } else if (errorCode.equals(PlaybackException.PlaybackError.RENDERER_DECODER_STALLED)) {
                                playbackStateMachine.mEventTransport.postEvent(new PlaybackRestartEvent(PlaybackRestartEvent.RENDERER_DECODER_STALLED_RESTART, playbackTimeInNanoseconds, -1L, null, null, null, false, null, e.getMessage()));
                            } else if (errorCode.equals(PlaybackException.PlaybackError.CORRUPT_FRAGMENT_ERROR)) {
                                playbackStateMachine.mEventTransport.postEvent(new PlaybackRestartEvent(PlaybackRestartEvent.PLAYER_CORRUPT_FRAGMENT_RESTART, -1L, -1L, null, null, null, false, null, e.getMessage()));
                            } else {
                                // The exception is stored on the state context before the canary
                                // check, so it is recorded whichever event is posted afterwards.
                                PlaybackStateContext playbackStateContext = playbackStateMachine.mState.mPlaybackStateContext;
                                Objects.requireNonNull(playbackStateContext);
                                Preconditions.checkNotNull(e, "fatalException");
                                playbackStateContext.mFatalException = e;
                                // When the controller reports that this failure belongs to an
                                // auto-eval canary run, the player is restarted instead of a fatal
                                // error being posted.
                                if (playbackStateMachine.mRendererSchemeController.notifyAutoEvalCanaryPlaybackFailureEvent(e)) {
                                    DLog.warnf("Restarting the player as auto eval canary has failed due to: %s", e);
                                    // The restart event takes the playback time in milliseconds,
                                    // converted from the nanosecond value read earlier.
                                    playbackStateMachine.mEventTransport.postEvent(PlaybackRestartEvent.newAutoEvalCanaryFailedRestartEvent(TimeUnit.NANOSECONDS.toMillis(playbackTimeInNanoseconds), e.getMessage()));
                                    ContentSession contentSession = playbackStateMachine.mState.mPlaybackStateContext.mContentSession;
                                    // The QoS metric is reported only when a content session
                                    // exists, because the reporter is reached through it.
                                    if (contentSession != null) {
                                        contentSession.getContext().mPlaybackEventReporter.reportMetric(QoSMetric.Information.toString(), "PlayerAutoEvalCanaryFailed", TimeSpan.ZERO, String.format(Locale.US, "Failure cause : %s", e), null);
                                    }
                                } else {
                                    FatalPlaybackErrorEvent fatalPlaybackErrorEvent = new FatalPlaybackErrorEvent(new TimeSpan(playbackTimeInNanoseconds), e, null, playbackStateMachine.mState.getConsumptionId());
                                    playbackStateMachine.mEventTransport.postEvent(fatalPlaybackErrorEvent);
                                }
                            }
                            // Branches that post no retriable event pass 0 as the HTTP code to the
                            // severity lookup.
                            httpErrorCode = 0;
                        }
                    } else {
                        isRetriable = true;
                        RetriablePlaybackErrorEvent retriablePlaybackErrorEvent = new RetriablePlaybackErrorEvent(new TimeSpan(playbackTimeInNanoseconds), e);
                        playbackStateMachine.mEventTransport.postEvent(retriablePlaybackErrorEvent);
                        httpErrorCode = retriablePlaybackErrorEvent.getHttpErrorCode();
                    }
                    Preconditions.checkNotNull(e, "exception");
                    // Every MediaException reaches this lookup, whether it was classified as
                    // retriable or not.
                    int severity = playbackStateMachine.mErrorConfig.getSeverityFor(e, isRetriable, httpErrorCode);
                    // Both conditions are needed: the feature flag fixed at construction and a
                    // severity number at or below the configured level.
                    if (playbackStateMachine.mIsUploadManifestsWhenFatalEnabled && severity <= playbackStateMachine.mErrorSeverityLevelToUploadManifest) {
                        DLog.logf("Attempt to post manifest due to exception: %s", e);
                        playbackStateMachine.mManifestCapturer.uploadFromException(e);
                    }
                    // The next outer pass exits nothing more and enters the Error state, passing
                    // it whatever action was last polled.
                    playbackEngineState = playbackStateMachine.mStateFactory.getState(PlaybackState.Error);
                }
            }
        }
    }
}
