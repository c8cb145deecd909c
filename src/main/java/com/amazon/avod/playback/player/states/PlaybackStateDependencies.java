/*
 * Immutable holder for the collaborators that engine states use. The factory builds one instance
 * and hands it to every state, so all of them drive the same queue, renderer, timeline and sample
 * receiver. The constructor rejects a null queue, playback reporter, interaction reporter,
 * heuristics reporter or renderer scheme controller with NullPointerException. The other arguments
 * are stored without checks.
 */
package com.amazon.avod.playback.player.states;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.drm.DrmDecryptionContextFactory;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporterInterface;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporterInterface;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlayerHeuristicReporterInterface;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.player.PlaybackActionQueue;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.player.RendererSampleReceiver;
import com.amazon.avod.playback.player.VideoPlaybackTimeline;
import com.google.common.base.Preconditions;

public class PlaybackStateDependencies
{
    public final PlaybackEventTransport mEventTransport;
    public final VideoPlaybackTimeline mTimeline;
    public final DrmDecryptionContextFactory mContextFactory;
    /**
     * Shared by all states; the base state's enqueue methods and waitForNextAction work directly
     * on its deque.
     */
    public final PlaybackActionQueue mActionQueue;

    public final NetworkConnectionManager mNetworkConnectionManager;

    /**
     * Sample receiver that forwardSampleToRenderer submits to. The base state also reads its
     * recorded audio track and video surface recreation times to build recovery seeks.
     */
    public final RendererSampleReceiver mDataForwarder;

    /**
     * Consulted by attemptToHandleStreamSeekOver, where a renderer needing more samples triggers
     * the seek-over at once.
     */
    public final VideoRenderer mVideoRenderer;

    public final MediaProfiler mMediaProfiler;

    /**
     * Player-package config, read for the seek trigger proximity threshold. It is a different
     * class from the client config singleton that ensureDataConnection reads for the WAN setting.
     */
    public final PlaybackConfig mPlaybackConfig;

    public final RendererScheme mRendererScheme;

    public final AloysiusPlaybackReporterInterface mPlaybackReporter;

    public final AloysiusInteractionReporterInterface mInteractionReporter;

    public final AloysiusPlayerHeuristicReporterInterface mHeuristicsReporter;

    public final RendererSchemeController mRendererSchemeController;

    public PlaybackStateDependencies(final PlaybackActionQueue queue,
                                     final VideoRenderer renderer,
                                     final PlaybackEventTransport eventTransport,
                                     final RendererSampleReceiver rendererSampleReceiver,
                                     final VideoPlaybackTimeline playbackTimeline,
                                     final MediaProfiler mediaProfiler,
                                     final NetworkConnectionManager networkConnectionManager,
                                     final PlaybackConfig config,
                                     final DrmDecryptionContextFactory contextFactory,
                                     final RendererScheme rendererScheme,
                                     final AloysiusPlaybackReporterInterface playbackReporter,
                                     final AloysiusInteractionReporterInterface interactionReporter,
                                     final AloysiusPlayerHeuristicReporterInterface heuristicsReporter,
                                     final RendererSchemeController rendererSchemeController)
    {
        // Checked first, so a null queue fails before any field is assigned.
        Preconditions.checkNotNull(queue, "actionQueue");
        this.mActionQueue = queue;

        // Not null-checked: a null renderer, timeline, network manager or config is stored as is
        // and fails only when a state later calls it.
        this.mVideoRenderer = renderer;
        this.mEventTransport = eventTransport;
        this.mDataForwarder = rendererSampleReceiver;
        this.mTimeline = playbackTimeline;
        this.mMediaProfiler = mediaProfiler;
        this.mNetworkConnectionManager = networkConnectionManager;
        this.mPlaybackConfig = config;
        this.mContextFactory = contextFactory;
        this.mRendererScheme = rendererScheme;

        Preconditions.checkNotNull(playbackReporter, "playbackReporter");
        this.mPlaybackReporter = playbackReporter;

        Preconditions.checkNotNull(interactionReporter, "interactionReporter");
        this.mInteractionReporter = interactionReporter;

        Preconditions.checkNotNull(heuristicsReporter, "heuristicsReporter");
        this.mHeuristicsReporter = heuristicsReporter;

        Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        this.mRendererSchemeController = rendererSchemeController;
    }
}
