/*
 * Marks a moment of buffering; it carries nothing beyond the timestamp held by DataPoint.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.media.TimeSpan;

import javax.annotation.Nonnull;

public class BufferingDataPoint extends DataPoint {
    public BufferingDataPoint(@Nonnull TimeSpan timeStamp) {
        super(timeStamp);
    }
}
