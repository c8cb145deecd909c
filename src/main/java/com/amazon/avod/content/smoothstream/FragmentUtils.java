/*
 * Finds which sample of a fragment covers a given time in nanoseconds by walking sample durations
 * forward from the chunk's start time.
 */
package com.amazon.avod.content.smoothstream;

import com.amazon.avod.media.TimeSpan;

import javax.annotation.Nonnull;

public class FragmentUtils {

    /**
     * Example: start 0 ns, 20 ms samples, target 50 ms; the ends are 20, 40 and 60 ms, so it
     * returns 2.
     */
    public int getSampleNear(@Nonnull final SmoothStreamingURI segmentUri, @Nonnull Fragment fragment,
            final long presentationTimeNs) {
        long presentationTime = segmentUri.getPresentationTimeInNanos();
        int sampleWallClockIndex = 0;

        while (sampleWallClockIndex < fragment.getSampleCount()) {
            final long sampleDuration = TimeSpan.nanosecondsFromTimeScale(
                    fragment.getSampleDuration(sampleWallClockIndex),
                    segmentUri.mQuality.getTimeScale());
            presentationTime += sampleDuration;
            if (presentationTime >= presentationTimeNs) {
                break;
            }
            sampleWallClockIndex += 1;
        }

        // Past the last sample the loop leaves the index equal to the count, so it clamps to the
        // last sample. With zero samples this yields -1.
        return Math.min(sampleWallClockIndex, fragment.getSampleCount() - 1);
    }
}
