package com.amazon.avod.playback.player;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerConfig;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.drm.DrmDecryptionContextFactory;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.PlaybackWeblabs;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporterInterface;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporterInterface;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlayerHeuristicReporterInterface;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.AVSyncDebugReporter;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.states.PlaybackEngineState;
import com.amazon.avod.playback.player.states.PlaybackState;
import com.amazon.avod.playback.player.states.PlaybackStateFactory;
import com.amazon.avod.qos.ErrorReportingConfiguration;
import com.amazon.avod.threading.ProfiledThread;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Locale;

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
     * Kept alongside the state factory, which receives the same transport.
     */
    public final PlaybackEventTransport mEventTransport;

    /**
     * Manifest upload for fatal errors, enabled either by weblab or by config,
     * limited to errors at or above the configured severity level.
     */
    public final ManifestCapturerInterface mManifestCapturer;
    public final ErrorReportingConfiguration mErrorConfig;
    public final boolean mIsUploadManifestsWhenFatalEnabled;
    /**
     * Read once at construction; later config changes do not affect this instance.
     */
    public final int mErrorSeverityLevelToUploadManifest;
    /**
     * RendererSchemeController retains an instance of the VideoRenderers so they can be shared across states as they
     * are reallocated from an unconfigured state that owned them to one that reconfigures.
     */
    public final RendererSchemeController mRendererSchemeController;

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
        // The same queue goes to the state factory, so states and the worker share one queue.
        final PlaybackActionQueue actionQueue = new PlaybackActionQueue();
        final PlaybackStateMachineConfig config = PlaybackStateMachineConfig.SingletonHolder.INSTANCE;
        final PlaybackStateFactory stateFactory = new PlaybackStateFactory(actionQueue, videoRenderer, eventTransport, playbackTimeline, mediaProfiler,
                NetworkConnectionManager.SingletonHolder.sInstance, decryptionContextFactory, playbackConfig,
                rendererScheme, aloysiusPlaybackReporter, aloysiusInteractionReporter, aloysiusPlayerHeuristicReporter, rendererSchemeController,
                avSyncDebugReporter);
        final ErrorReportingConfiguration errorConfig = new ErrorReportingConfiguration();

        final ManifestCapturerConfig manifestConfig = ManifestCapturerConfig.INSTANCE;

        final boolean isFatalPostManifestEnabled;
        // Treatment T1 of this weblab turns the upload on. Any other treatment, or a missing
        // weblab entry, falls back to the config value.
        final MobileWeblab fatalPostManifestWl = PlaybackWeblabs.PLAYBACK_WEBLABS_MAP.get("AIVPLAYERS_250630");
        if (fatalPostManifestWl != null && WeblabTreatment.T1.equals(fatalPostManifestWl.getCurrentTreatment())) {
            DLog.logf("Fatal based PostManifest enabled by weblab %s", "AIVPLAYERS_250630");
            isFatalPostManifestEnabled = true;
        } else {
            DLog.logf("Fatal based PostManifest %s by config", manifestConfig.mIsUploadManifestsWhenFatalEnabled.getValue().booleanValue() ? "enabled" : "disabled");
            isFatalPostManifestEnabled = manifestConfig.mIsUploadManifestsWhenFatalEnabled.getValue().booleanValue();
        }
        final int errorSeverityLevelToUploadManifest = manifestConfig.getErrorSeverityLevelToUploadManifest();

        // pollQueue runs on this thread. The constructor creates the thread but does not start it.
        mWorkerThread = new ProfiledThread(this::pollQueue,
                String.format(Locale.US, "%s:WorkerThread", PlaybackStateMachine.class.getSimpleName()), Profiler.TraceLevel.INFO);

        mIsShutdownEnqueued = false;
        mEventTransport = Preconditions.checkNotNull(eventTransport, "eventTransport");
        mActionQueue = Preconditions.checkNotNull(actionQueue, "actionQueue");
        mStateFactory = Preconditions.checkNotNull(stateFactory, "stateFactory");
        // Every instance begins in Uninitialized; the transition table only leaves it through
        // Initialize or Shutdown.
        mState = mStateFactory.getState(PlaybackState.Uninitialized);

        // Read once, so a config change takes effect only for state machines built afterwards.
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
        new _$$Lambda$PlaybackStateMachine$2OwZmOV1pAPSO2m3oOLogZyrWe4(this).run();
    }

    /**
     * Adds an action to the queue that is processed by the worker thread.
     *
     * @param action
     *            action to take place on Player State Machine
     */
    public void enqueueAction(final Action action) {
        Preconditions.checkNotNull(action, "newAction");
        DLog.logf("Enqueue action: %s", action.getActionType());
        // Called from outside threads and from the worker itself when a new state returns an
        // initialization action.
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
         * Holder class so the config is built on first use of INSTANCE.
         */
        public static final class SingletonHolder {
            public static final PlaybackStateMachineConfig INSTANCE = new PlaybackStateMachineConfig();

            private SingletonHolder() { }
        }
    }

    public PlaybackStateFactory getStateFactory() {
        return mStateFactory;
    }
}
