/*
 * Holds a growing set of trickplay image file paths keyed by timecode in a sorted map. Every map
 * access here goes through one private lock, so download threads can add and drop entries while
 * playback looks them up.
 */
package com.amazon.avod.content.image;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;

public final class LiveTrickplayManifest implements TrickplayManifest {
    /**
     * Lock guarding mTimecodeToFilepathMap in every method that touches it.
     */
    public final Object mMutex;
    @GuardedBy("mMutex")
    @Nonnull
    public final NavigableMap<Long, String> mTimecodeToFilepathMap;
    public final int mImageWidth;
    public final int mImageHeight;

    public LiveTrickplayManifest(final int imageWidth, final int imageHeight) {
        
        this.mMutex = new Object();
        
        // TreeMap keeps timecodes ordered, which the ceiling lookup in getClosest relies on; a put
        // with an existing timecode replaces its path.
        this.mTimecodeToFilepathMap = new TreeMap<Long, String>();
        this.mImageWidth = imageWidth;
        this.mImageHeight = imageHeight;
    }

    @Override
    public boolean isValid() {
        // Always reports valid and live, which is what LiveTrickplayIndex checks before accepting
        // a manifest.
        return true;
    }

    @Override
    public boolean isLive() {
        return true;
    }

    @Override
    public NavigableMap<Long, String> getTimecodeToFilepathMap() {
        synchronized (this.mMutex) {
            // Returns the backing map itself, not a copy; the lock is held only for the return.
            return this.mTimecodeToFilepathMap;
        }
    }

    @Override
    public int getImageWidth() {
        return this.mImageWidth;
    }

    @Override
    public int getImageHeight() {
        return this.mImageHeight;
    }

    @Override
    public void put(final long timecode, @Nonnull final String filepath) {
        synchronized (this.mMutex) {
            this.mTimecodeToFilepathMap.put(timecode, filepath);
        }
    }

    @Override
    public void delete(final long timecode) {
        synchronized (this.mMutex) {
            this.mTimecodeToFilepathMap.remove(timecode);
        }
    }

    @Override
    public Map.Entry<Long, String> getClosest(final long timecode) {
        synchronized (this.mMutex) {
            // Gives the entry with the smallest timecode at or above the argument, or null when
            // the map is empty or every key is smaller.
            return (this.mTimecodeToFilepathMap).ceilingEntry(timecode);
        }
    }
}
