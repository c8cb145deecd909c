package com.amazon.avod.media.playback.pipeline;

/**
 * The type of tasks run by the media pipeline.
 */
public enum PipelineTaskType {
    /**
     * The pipeline runs only these two kinds of task.
     */
    DRAIN,
    FEED
}
