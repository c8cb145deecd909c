package com.amazon.avod.media.playback.support;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/***
 * Class for collecting player statistics
 */
public class PlayerStatistics {
    /**
     * A shared instance with empty buffer lists and empty performance data.
     */
    public static final PlayerStatistics EMPTY_PLAYER_STATS = new PlayerStatistics(RendererPerformanceData.EMPTY_PERF_DATA,
            ImmutableList.<Buffer>of(), ImmutableList.<Buffer>of());

    private final RendererPerformanceData mRendererPerformanceData;

    private final List<Buffer> mFrontBuffers;
    private final List<Buffer> mBackBuffer;

    /**
     * PlayerStatistics constructor.
     * @param rendererPerformanceData The display status data which provides info about the renderer.
     * @param frontBuffers Information about the front buffer(s).
     * @param backBuffers Information about the back buffers(s).
     */
    public PlayerStatistics(final RendererPerformanceData rendererPerformanceData, final List<Buffer> frontBuffers,
            final List<Buffer> backBuffers) {
        mRendererPerformanceData =
                Preconditions.checkNotNull(rendererPerformanceData, "rendererPerformanceData");
        // The lists are kept as passed, not copied, so later changes by the caller show through
        // the getters.
        mFrontBuffers = Preconditions.checkNotNull(frontBuffers, "frontBuffers");
        mBackBuffer = Preconditions.checkNotNull(backBuffers, "backBuffers");
    }

    public List<Buffer> getBackBuffer() {
        return mBackBuffer;
    }

    public List<Buffer> getFrontBuffers() {
        return mFrontBuffers;
    }

    public RendererPerformanceData getRendererPerformanceData() {
        return mRendererPerformanceData;
    }
}
