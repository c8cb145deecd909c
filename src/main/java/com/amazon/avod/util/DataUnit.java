package com.amazon.avod.util;

/**
 * This enum represents the units of digital media in terms of bits. It was created so callers
 * can be more verbose about their units of measure. For example, when specifying a rate of
 * 16 Kb/s, the code would be more clear with 16 things {@link DataUnit#KILOBITS} per
 * second than 16*1000 as one is more immediately readable as a rate.
 */
public enum DataUnit {
    /**
     * 1 bit.
     */
    BITS((long) Math.pow(1, 0)),

    /**
     * 1 byte (8 bits).
     */
    BYTES(BITS.mBits * 8),

    /**
     * 1,000 bits.
     */
    KILOBITS((long) Math.pow(1000, 1)),

    /**
     * 1 KB (8,192 bits).
     */
    KILOBYTES((long) (8 * Math.pow(1024, 1))),

    /**
     * 1 MB (8,388,608 bits). 
     */
    MEGABYTES((long) (8 * Math.pow(1024, 2))),

    /**
     * 1 GB (8,589,934,592 bits).  
     */
    GIGABYTES((long) (8 * Math.pow(1024, 3)));

    /**
     * Holds the unit's size in bits, e.g. 8 for BYTES and 8,192 for KILOBYTES.
     */
    public long mBits;

    private DataUnit(final long bits) {
        mBits = bits;
    }

    /**
     * Converts an amount of DataUnit to whole bits.
     * 
     * @return the amount converted to bits
     */
    public long toBits(final float amount) {
        // The long is promoted to float before the multiply, and the cast truncates toward zero,
        // so BYTES.toBits(1.9f) gives 15.
        return (long) (amount * mBits);
    }

    /**
     * Converts an amount of DataUnit to whole Bytes.
     * 
     * @return the amount converted to Bytes
     */
    public long toBytes(final float amount) {
        // Integer division drops partial bytes, so BITS.toBytes(12) gives 1.
        return this.toBits(amount) / BYTES.mBits;
    }

    /**
     * Converts an amount of DataUnit to Kilobits.
     * 
     * @return the amount converted to Kilobits
     */
    public float toKiloBits(final float amount) {
        return (float) this.toBits(amount) / KILOBITS.mBits;
    }

    /**
     * Converts an amount of DataUnit to KiloBytes.
     * 
     * @return the amount converted to KiloBytes
     */
    public float toKiloBytes(final float amount) {
        // Uses 1,024-byte kilobytes, so BYTES.toKiloBytes(1536) gives 1.5.
        return (float) this.toBits(amount) / KILOBYTES.mBits;
    }

    /**
     * Converts an amount of DataUnit to MegaBytes.
     * 
     * @return the amount converted to MegaBytes
     */
    public float toMegaBytes(final float amount) {
        return (float) this.toBits(amount) / MEGABYTES.mBits;
    }
}
