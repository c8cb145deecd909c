package com.amazon.avod.playback.player.states;

import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.InitializeAction;
import com.amazon.avod.threading.Tickers;
import com.google.common.base.Preconditions;

/**
 * The state machine for Initializing state
 */
public class InitializingState extends PlaybackEngineState
{
    /**
     * Initialize player state environment. Any actions which cannot be performed in this state
     * will be dropped, and handled by other states, (e.g. Detached).
     *
     * @param dependencies Playback State Dependencies.
     * @param context Playback State Context (for global state).
     */
    public InitializingState(final PlaybackStateDependencies dependencies,
                      final PlaybackStateContext context)
    {
        super(dependencies, context, Tickers.ANDROID_TICKER);
    }

    @Override
    public PlaybackState getState()
    {
        return PlaybackState.Initializing;
    }

    @Override
    public void onEnter(final Action action) throws MediaException
    {
        // Any other action type throws IllegalArgumentException before the renderer is touched.
        Preconditions.checkArgument(action instanceof InitializeAction, "Can only accept InitializeAction in InitializingState!");
        final InitializeAction initializeAction = (InitializeAction) action;
        
        MediaProfiler profiler = mPlaybackStateDependencies.mMediaProfiler;
        
        profiler.start("VideoRenderer.initialize");
                
        // Request VideoRenderer to initialize the decoders we will need to play content
        String audioCodec = initializeAction.mAudioFormat == AudioFormat.AC_3_5_1 ? AudioStreamType.DDP.fourCC : AudioStreamType.AACL.fourCC;
        final int rendererStatusFlags =
                mPlaybackStateDependencies.mVideoRenderer.initialize("AVC1", audioCodec, true);

        // Stored in the shared context so later states can read the renderer's status.
        mPlaybackStateContext.setRendererStatusFlags(rendererStatusFlags);

        profiler.stop("VideoRenderer.initialize");
    }

    @Override
    public void onExecute()
    {
        // Nothing to do per tick; the renderer was already initialized in onEnter.
        this.waitForNextAction();
    }

    @Override
    public void onExit()
    {
        /* Do nothing here */
    }
}
