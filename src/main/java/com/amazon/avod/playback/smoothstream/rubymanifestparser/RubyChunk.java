/*
 * Immutable start timestamp and duration of one chunk, taken from native chunk metadata.
 */
package com.amazon.avod.playback.smoothstream.rubymanifestparser;

public class RubyChunk {

    public final long mTimeStamp;
    public final long mDuration;

    public RubyChunk(final long timeStamp, final long duration) {
        mTimeStamp = timeStamp;
        mDuration = duration;
    }
}
