/*
 * Describes how one sample is encrypted: a list of encrypted buffer regions, an initialization
 * vector, its declared length and a ByteBuffer view of that vector. Both constructors go through
 * initialize, which sets all four fields together, so the buffer view is rebuilt whenever the
 * array is replaced through it. The static helper builds a clear-text description for a buffer.
 * toString prints the vector and reads two flag bits from its last byte.
 */
package com.amazon.avod.playback.sampling;

import com.amazon.avod.playback.drm.EncryptedBufferRegion;

import java.nio.ByteBuffer;
import java.util.Locale;

public class SampleEncryptionInfo {

    /**
     * An IV buffer initialized to zero values for use in generating clear text encryption info.
     */
    public static final byte[] ZERO_INITIALIZATION_VECTOR = {0,0,0,0,0,0,0,0};

    /**
     * Generate encryption info describing content expected to be in clear text.
     * @param bufferSize The expected length of the subsample to describe.
     * @return A SampleEncryptionInfo object with zero initialization vector and one
     *         EncryptedBufferRegion describing clear text content of bufferSize length.
     */
    public static SampleEncryptionInfo generateClearTextEncryptionInfo(final int bufferSize) {
        // Per the doc above, the single region covers bufferSize bytes of clear text. The result
        // reuses the shared static IV array rather than a copy, and records that array's length as
        // the IV length.
        final EncryptedBufferRegion ebr = new EncryptedBufferRegion(
                bufferSize,
                0);
        return new SampleEncryptionInfo(
                new EncryptedBufferRegion[]{ebr},
                ZERO_INITIALIZATION_VECTOR,
                ZERO_INITIALIZATION_VECTOR.length);
    }

    public EncryptedBufferRegion[] mEncryptedRegions;
    public byte[] mInitializationVector;
    public int mInitializationVectorLength;
    /**
     * Wraps mInitializationVector without copying, so a write through either is visible in the
     * other; it is null when no vector was given.
     */
    public ByteBuffer mInitializationVectorByteBuffer;

    /**
     * Leaves every field null or zero until initialize is called, and toString reports such an
     * object as uninitialized.
     */
    public SampleEncryptionInfo() { }

    public SampleEncryptionInfo(
            final EncryptedBufferRegion[] encryptedRegions,
            final byte[] initializationVector,
            final int initializationVectorLength)
    {
        initialize(
                encryptedRegions,
                initializationVector,
                initializationVectorLength
        );
    }

    /**
     * Final, so a subclass cannot override it while the constructor calls it. The length is stored
     * as given and is not checked against the array's length.
     */
    public final void initialize(
            final EncryptedBufferRegion[] encryptedRegions,
            final byte[] initializationVector,
            final int initializationVectorLength)
    {
        mEncryptedRegions = encryptedRegions;
        mInitializationVector = initializationVector;
        mInitializationVectorLength = initializationVectorLength;
        if (mInitializationVector != null) {
            mInitializationVectorByteBuffer = ByteBuffer.wrap(mInitializationVector);
        } else {
            mInitializationVectorByteBuffer = null;
        }
    }

    public int getInitializationVectorLength() {
        return mInitializationVectorLength;
    }

    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder();
        if (mInitializationVector == null || mInitializationVector.length <= 0) {
            stringBuilder.append("Uninitialized SampleEncryptionInfo object!");
            return stringBuilder.toString();
        }
        stringBuilder.append("IV Data: ");
        // Bytes are printed from last to first, so the byte whose bits are read below appears
        // first in the text.
        for (int i = mInitializationVector.length - 1; i >= 0; --i) {
            stringBuilder.append(String.format(
                    Locale.US,
                    "%02X ", mInitializationVector[i]));
        }
        final int byteNeededForRead = 1;
        final int approximatelyOneByteMsb = 7;
        final int approximatelyOneByteSecondMsb = 6;
        // Masks bit 7 and then bit 6 of the last IV byte and shifts each down to 0 or 1; the
        // signed byte widens to int, but the mask keeps only the chosen bit. For example, a last
        // byte of 0x40 gives topBit 0 and topBitTwo 1, so the text says the sample may be rendered
        // insecurely.
        final int topBit =
                (mInitializationVector[mInitializationVector.length - byteNeededForRead]
                        & (0x1 << approximatelyOneByteMsb)) >> approximatelyOneByteMsb;
        final int topBitTwo =
                (mInitializationVector[mInitializationVector.length - byteNeededForRead]
                        & (0x1 << approximatelyOneByteSecondMsb)) >> approximatelyOneByteSecondMsb;
        stringBuilder.append(String.format(
                Locale.US,
                "(top 2 bits %d%d; %s)",
                topBit,
                topBitTwo,
                topBitTwo == 0 ? "requires secure rendering" : "may be rendered insecurely"));
        stringBuilder.append(", encrypted regions:");
        for (final EncryptedBufferRegion region: mEncryptedRegions) {
            stringBuilder.append(" ");
            stringBuilder.append(region.toString());
        }
        return stringBuilder.toString();
    }
}
