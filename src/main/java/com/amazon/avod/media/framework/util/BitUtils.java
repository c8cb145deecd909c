package com.amazon.avod.media.framework.util;

/**
 * Utility class for static methods related to bit manipulation.
 */
public final class BitUtils {

    /**
     * Returns a byte with numbits bits from value.  Bits starting from inBit are written to the byte starting at
     * outBit.  Note that values in maskValue above 7 will be lost.
     *
     * @param maskValue The integer to use as input.
     * @param inBit Bit to start masking from
     * @param outBit Bit to start writing to
     * @param numBits Number of bits to write
     * @return Byte representing appropriately positioned slice of maskValue
     */
    public static byte createMaskedByte(final int maskValue, final int inBit, final int outBit, final int numBits) {
        if (numBits > 8) {
            throw new IllegalArgumentException("numBits > 8");
        }
        if (inBit > 32) {
            throw new IllegalArgumentException("maskValueOffset > 32");
        }
        if (outBit > 7) {
            throw new IllegalArgumentException("maskOffset > 7");
        }

        byte value = 0;

        int intMask = 0x1;

        for (int i = 0; i < numBits; i++) {
            int maskedBit = 0;

            // Worked example: maskValue 0b1011, inBit 1, outBit 4, numBits 2 reads bits 1 and 2
            // (values 1 and 0) and returns 0b00010000.
            if ((intMask << (inBit + i) & maskValue) > 0) {
                maskedBit = 1;
            }

            // The compound assignment narrows to byte, so any bit placed above position 7 is
            // dropped. A numBits of zero or less returns 0.
            value |= maskedBit << (outBit + i);
        }

        return value;
    }
}
