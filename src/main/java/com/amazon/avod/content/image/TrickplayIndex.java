/*
 * Maps a timecode to a nullable image file path and exposes the backing manifest.
 */
package com.amazon.avod.content.image;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface TrickplayIndex {
    @Nullable
    String getImageFileForTimecode(long timecode);

    @Nonnull
    TrickplayManifest getRawManifest();
}
