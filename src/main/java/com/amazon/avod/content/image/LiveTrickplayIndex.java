/*
 * Resolves a playback timecode to a trickplay image file in a live manifest, picking the first
 * stored entry at or after that timecode.
 */
package com.amazon.avod.content.image;

import com.google.common.base.Preconditions;

import java.util.Map;

import javax.annotation.Nonnull;

public class LiveTrickplayIndex implements TrickplayIndex {
    @Nonnull
    public final TrickplayManifest mRawManifest;

    public LiveTrickplayIndex(@Nonnull final TrickplayManifest manifest) {
        // Construction fails fast: a null manifest throws NullPointerException, and an invalid or
        // non-live manifest throws IllegalStateException.
        this.mRawManifest = Preconditions.checkNotNull(manifest, "manifest");
        Preconditions.checkState(manifest.isValid(), "manifest is not valid");
        Preconditions.checkState(manifest.isLive(), "only live manifests can be used in a live index");

        ImageSizeSpec imageSizeSpec = new ImageSizeSpec(manifest.getImageWidth(), manifest.getImageHeight());
    }

    @Override
    public String getImageFileForTimecode(final long timecode) {
        // getClosest supplies the ceiling entry, so with entries at 10 and 20, timecode 15 maps to
        // the file at 20 and 25 maps to null.
        Map.Entry<Long, String> fileEntry = mRawManifest.getClosest(timecode);

        TrickplayImage closestTrickplayImage = null;
        // A negative timecode, or no entry at or after it, yields null.
        if (timecode >= 0 && fileEntry != null) {
            closestTrickplayImage = new TrickplayImage(fileEntry.getKey(), fileEntry.getValue());
        }

        return closestTrickplayImage != null ? closestTrickplayImage.mFilepath : null;
    }

    @Nonnull
    @Override
    public TrickplayManifest getRawManifest() {
        return this.mRawManifest;
    }
}
