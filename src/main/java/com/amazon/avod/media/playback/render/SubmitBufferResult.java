package com.amazon.avod.media.playback.render;

/**
 * Class which encapsulates the results of an audio buffer submission. It contains how much of the submitted buffer was
 * read and an adjusted release time.
 */
public class SubmitBufferResult {


    public int mBytesRead;
    public long mAdjustedReleaseTimeNs;

    /**
     * Constructor for {@link SubmitBufferResult}.
     */
    public SubmitBufferResult() {
        mBytesRead = 0;
        // A new result reports nothing read. The release time starts at -3 and has no setter, so
        // callers assign the public field directly.
        mAdjustedReleaseTimeNs = -3L;
    }

    /**
     *
     * @return number of bytes read
     */
    public int getBytesRead() {
        return mBytesRead;
    }

    /**
     *
     * @param mBytesRead number of bytes read
     */
    public void setBytesRead(final int mBytesRead)  {
        // The parameter shadows the field, so "this." is required here.
        this.mBytesRead = mBytesRead;
    }

}
