/*
 * Builds the full set of engine state objects for one playback session and wires them to a single
 * shared dependencies object and a single shared context. The sample receiver is built here from
 * the renderer, config and A/V sync debug reporter rather than passed in, so every state submits
 * to that one receiver. getState returns the prebuilt instance for an enum value, the same object
 * on every call. Per-state fields, such as pending seek-over exceptions, therefore persist across
 * visits to a state.
 */
package com.amazon.avod.playback.player.states;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.drm.DrmDecryptionContextFactory;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporterInterface;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporterInterface;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlayerHeuristicReporterInterface;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.AVSyncDebugReporter;
import com.amazon.avod.playback.player.PlaybackActionQueue;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.player.RendererSampleReceiver;
import com.amazon.avod.playback.player.VideoPlaybackTimeline;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

public class PlaybackStateFactory
{
    /**
     * The single context given to every state, also returned by getStateContext.
     */
    public final PlaybackStateContext mStateContext;
    /**
     * Ten entries, one for each enum value except Prepared, which has no state object here.
     */
    public final ImmutableMap<PlaybackState, PlaybackEngineState> mStates;

    public PlaybackStateFactory(
        final PlaybackActionQueue actionQueue,
        final VideoRenderer videoRenderer,
        final PlaybackEventTransport eventTransport,
        final VideoPlaybackTimeline videoTimeline,
        final MediaProfiler mediaProfiler,
        final NetworkConnectionManager networkConnectionManager,
        final DrmDecryptionContextFactory contextFactory,
        final PlaybackConfig playbackConfig,
        final RendererScheme rendererScheme,
        final AloysiusPlaybackReporterInterface playbackReporter,
        final AloysiusInteractionReporterInterface interactionReporter,
        final AloysiusPlayerHeuristicReporterInterface heuristicsReporter,
        final RendererSchemeController rendererSchemeController,
        final AVSyncDebugReporter avSyncDebugReporter)
    {
        final PlaybackStateDependencies playbackStateDependencies =
                new PlaybackStateDependencies(actionQueue,
                                              videoRenderer,
                                              eventTransport,
                                              new RendererSampleReceiver(videoRenderer, playbackConfig, avSyncDebugReporter),
                                              videoTimeline,
                                              mediaProfiler,
                                              networkConnectionManager,
                                              playbackConfig,
                                              contextFactory,
                                              rendererScheme,
                                              playbackReporter,
                                              interactionReporter,
                                              heuristicsReporter,
                                              rendererSchemeController);

        final PlaybackStateContext playbackStateContext = new PlaybackStateContext();
        // Only the shutdown state receives this reporting extensions singleton.
        final AloysiusReportingExtensions aloysiusReportingExtensions = AloysiusReportingExtensions.SingletonHolder.INSTANCE;
        Preconditions.checkNotNull(playbackStateContext, "context");
        this.mStateContext = playbackStateContext;

        final ImmutableMap.Builder<PlaybackState, PlaybackEngineState> statesMapBuilder = ImmutableMap.builder();
        // Every state gets the same dependencies and context instances, which is what carries one
        // state's writes over to the next.
        statesMapBuilder.put(PlaybackState.Uninitialized, new UninitializedState(playbackStateDependencies, this.mStateContext));
        statesMapBuilder.put(PlaybackState.Initializing, new InitializingState(playbackStateDependencies, this.mStateContext));
        statesMapBuilder.put(PlaybackState.Loading, new LoadingState(playbackStateDependencies, this.mStateContext));
        statesMapBuilder.put(PlaybackState.Launching, new LaunchingState(playbackStateDependencies, this.mStateContext));
        statesMapBuilder.put(PlaybackState.Paused, new PauseState(playbackStateDependencies, this.mStateContext));
        statesMapBuilder.put(PlaybackState.Playing, new PlayingState(playbackStateDependencies, this.mStateContext));
        statesMapBuilder.put(PlaybackState.Buffering, new BufferingState(playbackStateDependencies, this.mStateContext));
        statesMapBuilder.put(PlaybackState.Seeking, new SeekingState(playbackStateDependencies, this.mStateContext));
        statesMapBuilder.put(PlaybackState.Shutdown, new ShutdownState(playbackStateDependencies, this.mStateContext, aloysiusReportingExtensions));
        statesMapBuilder.put(PlaybackState.Error, new ErrorState(playbackStateDependencies, this.mStateContext));

        // ImmutableMap.Builder.build throws IllegalArgumentException if any key was put twice.
        this.mStates = statesMapBuilder.build();
    }

    /**
     * Retrieves the appropriate instance of the {@link PlaybackEngineState} object that corresponds to this state.
     *
     * @param state the internal playback "enum state"
     * @return the {@link PlaybackEngineState} for this playback "enum state"
     */
    public PlaybackEngineState getState(final PlaybackState state)
    {
        // A state with no entry, such as Prepared, fails the check with IllegalArgumentException
        // instead of returning null. A null argument throws NullPointerException while the message
        // arguments are built.
        final PlaybackEngineState playbackEngineState = this.mStates.get(state);
        Preconditions.checkArgument(playbackEngineState != null, "Playback state: ", state.name(), " missing from the PlaybackStateFactory.");

        return playbackEngineState;
    }

    /**
     * Returns the same context instance that all states hold.
     */
    public PlaybackStateContext getStateContext() {
        return mStateContext;
    }
}
