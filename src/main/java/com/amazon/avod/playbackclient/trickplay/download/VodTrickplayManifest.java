/*
 * Stores on-demand trickplay thumbnails as a timecode-sorted map from milliseconds to image file
 * path, with one width and height for the whole set. A Builder collects entries through put, then
 * build reads the first image's size and hands the manifest over; lookups return the latest image
 * at or before a requested time.
 */
package com.amazon.avod.playbackclient.trickplay.download;

import android.graphics.BitmapFactory;

import com.amazon.avod.content.image.TrickplayManifest;

import java.io.Serializable;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import javax.annotation.Nonnull;

public final class VodTrickplayManifest implements Serializable, TrickplayManifest {

    /** The empty manifest is a manifest with no bindings. */
    public static final VodTrickplayManifest EMPTY_MANIFEST = new VodTrickplayManifest();

    public final NavigableMap<Long, String> mTimecodeToFilepathMap = new TreeMap<>();
    /**
     * Stays -1 until build measures an image, which keeps isValid false until then.
     */
    public int mImageWidth = -1;
    public int mImageHeight = -1;


    private VodTrickplayManifest() {
    }

    @Override
    public boolean isValid() {
        return !mTimecodeToFilepathMap.isEmpty() && mImageWidth > 0 && mImageHeight > 0;
    }

    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public int getImageHeight() {
        return mImageHeight;
    }

    @Override
    public int getImageWidth() {
        return mImageWidth;
    }

    @Override
    public NavigableMap<Long, String> getTimecodeToFilepathMap() {
        // Returns a fresh copy, so changes the caller makes never reach this manifest's map.
        return new TreeMap<>(mTimecodeToFilepathMap);
    }

    @Override
    public Map.Entry<Long, String> getClosest(long timecodeMs) {
        // For example, with keys 0, 10000 and 20000, a request for 15000 returns the 10000 entry;
        // a time before the first key gives null.
        return mTimecodeToFilepathMap.floorEntry(timecodeMs);
    }

    @Override
    public void put(long timecodeMs, @Nonnull final String filepath) {
        mTimecodeToFilepathMap.put(timecodeMs, filepath);
    }

    @Override
    public void delete(long timecodeMs) {
        // No-op for this manifest
    }

    /**
     * For building a trickplay manifest.
     */
    public static class Builder {
        public VodTrickplayManifest mManifest = new VodTrickplayManifest();

        /**
         * Builds a manifest from this builder.
         * @return  An {@link VodTrickplayManifest} object constructed by this builder.
         */
        public VodTrickplayManifest build() {
            final VodTrickplayManifest manifest = mManifest;

            if (!manifest.mTimecodeToFilepathMap.isEmpty()) {
                final String filepath = manifest.mTimecodeToFilepathMap.firstEntry().getValue();
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Reads only the bounds, not the pixels; every image is taken to share the first
                // image's size.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filepath, options);

                manifest.mImageWidth = options.outWidth;
                manifest.mImageHeight = options.outHeight;
            }

            // Replacing the manifest keeps later puts through this builder from altering the one
            // just returned.
            mManifest = new VodTrickplayManifest();
            return manifest;
        }
    }
}
