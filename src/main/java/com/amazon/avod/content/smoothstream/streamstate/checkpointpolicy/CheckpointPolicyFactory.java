/*
 * Holds the content store, executor, playback config and default quality configuration as public
 * final fields that are set once in the constructor and read directly by callers. The store,
 * executor and quality configuration are the same types that StatFileCheckpointPolicy's
 * constructor takes.
 */
package com.amazon.avod.content.smoothstream.streamstate.checkpointpolicy;

import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

public class CheckpointPolicyFactory {
    public final SmoothStreamingContentStore mContentStore;
    public final ExecutorService mExecutor;
    public final SmoothStreamingPlaybackConfig mConfig;
    public final DefaultQualityConfiguration mDefaultQualityConfiguration;

    public CheckpointPolicyFactory(
            @Nonnull final SmoothStreamingContentStore contentStore,
            @Nonnull final ExecutorService executor,
            @Nonnull final SmoothStreamingPlaybackConfig config,
            @Nonnull final DefaultQualityConfiguration defaultQualityConfiguration) {
        mConfig = config;
        mContentStore = contentStore;
        mExecutor = executor;
        mDefaultQualityConfiguration = defaultQualityConfiguration;
    }
}
