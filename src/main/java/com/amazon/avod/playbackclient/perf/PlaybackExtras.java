/*
 * Groups profiler extras for playback markers; the outer class cannot be instantiated and only
 * holds the nested types.
 */
package com.amazon.avod.playbackclient.perf;

import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.perf.Extra;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Profiler extras of playback markers.
 */
public final class PlaybackExtras {
    private PlaybackExtras() {
    }

    /**
     * Profiler extra labelled with the data source's enum name.
     */
    public static class PlaybackDataSourceExtra extends Extra {
        public PlaybackDataSourceExtra(@Nonnull PlaybackDataSource playbackDataSource) {
            // The label is the constant's name(), so renaming a data source constant changes what
            // markers record.
            super(playbackDataSource.name());
            Preconditions.checkNotNull(playbackDataSource, "DataSource");
        }
    }
}
