package com.amazon.avod.media.playback.pipeline;

import com.amazon.avod.media.playback.avsync.RendererDebugTracker;
import com.google.common.base.Preconditions;

/** Context for across the AV pipeline */
public class MediaPipelineContext {
    public final RendererDebugTracker mRendererDebugTracker;
    public final boolean mIsAudioStallingOptimizationEnabled;

    /**
     * Has no effect on isAudioPipelineStalled unless the optimization flag was set at
     * construction.
     */
    public boolean mAudioPipelineStalled;

    /** Constructor to create new pipeline context.
     * @param isAudioStallingOptimizationEnabled Flag that is passed to decide whether
     *          audio stalling optimization is enabled.
     * */
    public MediaPipelineContext(final boolean isAudioStallingOptimizationEnabled) {
        final RendererDebugTracker rendererDebugTracker = new RendererDebugTracker();
        mAudioPipelineStalled = false;
        mIsAudioStallingOptimizationEnabled = isAudioStallingOptimizationEnabled;
        mRendererDebugTracker = Preconditions.checkNotNull(rendererDebugTracker, "rendererDebugTracker");
    }

    public boolean isAudioPipelineStalled() {
        // When the optimization is disabled this always reports false, whatever the stalled flag
        // holds.
        return mIsAudioStallingOptimizationEnabled && mAudioPipelineStalled;
    }
}
