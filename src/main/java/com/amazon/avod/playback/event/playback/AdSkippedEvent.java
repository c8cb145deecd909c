/*
 * Records a skipped ad: the seconds of it left unplayed and the buffering time. Note that the two
 * values use different units, seconds against milliseconds.
 */
package com.amazon.avod.playback.event.playback;

/**
 * Posted when the viewer skips an ad clip.
 */
public class AdSkippedEvent {
    public final double remainingInSeconds;
    public final long bufferingDurationInMillis;

    public AdSkippedEvent(final double remainingInSeconds, final long bufferingDurationInMillis) {
        this.remainingInSeconds = remainingInSeconds;
        this.bufferingDurationInMillis = bufferingDurationInMillis;
    }
}
