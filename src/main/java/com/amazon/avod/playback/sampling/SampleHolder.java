/*
 * Mutable container for one media sample: its type, payload buffer and recorded size, codec and
 * encryption details, timing values, bitrate, source fragment URL and end-of-fragment and
 * end-of-stream flags. All fields are public and set directly by callers, and the two getters
 * return the stored values.
 */
package com.amazon.avod.playback.sampling;

import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Locale;

public class SampleHolder {

    public SampleType mType;
    public boolean mNeedsBacking;

    public ByteBuffer mData;
    public SampleCodecData mCodecData;
    public SampleEncryptionInfo mEncryptionInfo;

    public int mSize;
    public int mBitrate;
    public long mDecodeTime;
    public long mDuration;
    public long mPresentationTime;
    public long mAvSyncOffsetInNanoseconds;
    public URL mFragmentUrl;
    public boolean mIsLastInStream;
    public boolean mIsLastinFragment;

    public int getBitrate() {
        return mBitrate;
    }

    public int getSize() {
        return mSize;
    }

    /**
     * Leaves out the payload, size and flags, so two holders can print the same text while
     * differing.
     */
    @Override
    public String toString() {
        return String.format(
                Locale.US,
                "{type=%s bitrate=%s codecData=%s decodeTime=%s duration=" + "%s presentationTime=%s encryptionInfo=%s avSyncOffsetInNanoseconds=%s fragmentUri=%s}",
                mType, mBitrate, mCodecData, mDecodeTime, mDuration, mPresentationTime,
                mEncryptionInfo, mAvSyncOffsetInNanoseconds, mFragmentUrl);
    }
}
