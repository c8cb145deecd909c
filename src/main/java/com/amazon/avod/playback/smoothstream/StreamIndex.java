/*
 * Read-only view of one manifest stream: its chunks, quality levels, type, time scale, display
 * aspect ratio, and optional language and URL.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.playback.smoothstream.rubymanifestparser.RubyChunk;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Deprecated
public interface StreamIndex {
    @Nonnull
    RubyChunk[] getChunks();

    double getDisplayAspectRatio();

    @Nullable
    String getLanguage();

    @Nonnull
    QualityLevel[] getQualityLevels();

    long getTimeScale();

    @Nonnull
    String getType();

    @Nullable
    String getUrl();
}
