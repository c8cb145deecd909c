package com.amazon.avod.playbackclient.perf;

import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.perf.Extra;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Profiler extra labelled with the data source's enum name.
 */
public class PlaybackExtras$PlaybackDataSourceExtra extends Extra {
    /**
     * The second argument is ignored, and the shown caller passes null.
     */
    public PlaybackExtras$PlaybackDataSourceExtra(@Nonnull PlaybackDataSource playbackDataSource, PlaybackExtras$1 unused) {
        super(playbackDataSource.name());
        Preconditions.checkNotNull(playbackDataSource, "DataSource");
    }
}
