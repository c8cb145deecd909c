package com.amazon.avod.playbackclient.trickplay;

import com.amazon.avod.content.image.ImageSizeSpec;
import com.amazon.avod.content.image.TrickplayImage;
import com.amazon.avod.content.image.TrickplayIndex;
import com.amazon.avod.content.image.TrickplayManifest;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Main class responsible for managing the in-memory trickplay index and related functionalities.
 */
public class VodTrickplayIndex implements TrickplayIndex {
    /**
     * Map from each timecode to its trickplay image.
     */
    public final NavigableMap<Long, TrickplayImage> mTimecodeToTrickplayImageMap;

    /**
     * Kept unchanged and returned by getRawManifest.
     */
    public final TrickplayManifest mRawManifest;

    /** Builds the index from the frames of the given manifest, skipping negative timecodes. */
    public VodTrickplayIndex(final TrickplayManifest rawManifest) {
        mRawManifest = rawManifest;
        // A null manifest throws NullPointerException here, and one that is not valid throws
        // IllegalArgumentException before any frame is indexed.
        Preconditions.checkArgument(rawManifest.isValid());

        // A TreeMap keeps timecodes sorted, which floorEntry in getImageFileForTimecode depends
        // on.
        mTimecodeToTrickplayImageMap = new TreeMap<Long, TrickplayImage>();
        for (final Map.Entry<Long, String> e : rawManifest.getTimecodeToFilepathMap().entrySet()) {
            final Long timecode = e.getKey();
            final String filepath = e.getValue();
            // The Long is unboxed here, so a null key throws NullPointerException. Negative
            // timecodes are logged and skipped.
            if (timecode < 0) {
                DLog.warnf("Trickplay manifest had unnecessary entry in the manifest. Timecode = %s, File = %s",
                        timecode, DLog.maskString(filepath));
                continue;
            }
            mTimecodeToTrickplayImageMap.put(timecode, new TrickplayImage(timecode, e.getValue()));
        }

        new ImageSizeSpec(rawManifest.getImageWidth(), rawManifest.getImageHeight());
    }

    /**
     * Return the trickplay image for the given timecode. This uses the floorEntry, so it is possible
     * to return a timecode less than the timecode passed in.
     */
    @Override
    public String getImageFileForTimecode(final long timecode) {
        // Returns the greatest timecode at or below the request. With frames at 0, 10000 and
        // 20000, a request for 15000 returns the 10000 frame.
        final Map.Entry<Long, TrickplayImage> entry = mTimecodeToTrickplayImageMap.floorEntry(timecode);
        final TrickplayImage trickPlayImage = (entry != null) ? entry.getValue() : null;
        // Returns null when the map is empty or the timecode falls before the first frame.
        return (trickPlayImage != null) ? trickPlayImage.mFilepath : null;
    }

    @Override
    public TrickplayManifest getRawManifest() {
        return mRawManifest;
    }
}
