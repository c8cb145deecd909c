/*
 * A single public mutable field, in nanoseconds, with no synchronization around it.
 */
package com.amazon.avod.content.smoothstream;

/**
 * State shared by the sample streams of a session: the audio/video sync offset built up from
 * gaps and overlaps between fragments.
 */
public class SampleStreamState {
    public long mAvSyncOffsetInNanoseconds;
}
