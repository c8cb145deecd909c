package com.amazon.avod.playback.capability;

import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;

/**
 * Information about the device hardware.
 */
public class DeviceCapability {
    /**
     * The number of cores used when no positive value is given.
     */
    public static final int DEFAULT_NUMBER_OF_CORES = 2;
    /**
     * The core frequency (in MHz) used when no positive value is given.
     */
    public static final int DEFAULT_CORE_FREQUENCY_IN_MHZ = 1200;

    /**
     * All fields are final. The constructor guarantees that cores and frequency are always
     * positive.
     */
    private final int mNumberOfCores;
    private final int mCoreFrequency;
    private final boolean mNeonSupport;
    private final boolean mHardwareAcceleration;

    /**
     * Create a new DeviceCapability from known device hardware information.
     */
    public DeviceCapability(final int numberOfCores,
                            final int coreFrequency,
                            final boolean neonSupport,
                            final boolean hardwareAcceleration) {
        // A zero or negative input is replaced by the default. Example: new DeviceCapability(0,
        // -1, ...) reports 2 cores at 1200 MHz. Positive inputs are kept unchanged, so callers can
        // divide by these values without a zero check.
        mNumberOfCores = (numberOfCores <= 0) ? DEFAULT_NUMBER_OF_CORES : numberOfCores;
        mCoreFrequency = (coreFrequency <= 0) ? DEFAULT_CORE_FREQUENCY_IN_MHZ : coreFrequency;
        mNeonSupport = neonSupport;
        mHardwareAcceleration = hardwareAcceleration;
    }

    /**
     * Get the CPU core frequency in megahertz that was reported by the OS, or the default value
     * ({@linkplain #DEFAULT_CORE_FREQUENCY_IN_MHZ}).
     */
    public int getCoreFrequency() {
        return mCoreFrequency;
    }

    /**
     * Whether hardware acceleration is supported.
     */
    public boolean getHardwareAcceleration() {
        return mHardwareAcceleration;
    }

    /**
     * Whether NEON SIMD instruction set is supported by the CPU.
     */
    public boolean getNeonSupport() {
        return mNeonSupport;
    }

    /**
     * Get the number of CPU cores as reported by the OS, or the default value
     * ({@link #DEFAULT_NUMBER_OF_CORES}).
     */
    public int getNumberOfCores() {
        return mNumberOfCores;
    }

    @Override
    public String toString() {
        // These labels appear in log output. Renaming them changes the logged text.
        final ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("Number of cores", mNumberOfCores);
        toStringHelper.add("Core frequency", mCoreFrequency);
        toStringHelper.add("NEON support", mNeonSupport);
        toStringHelper.add("Hardware accelerated", mHardwareAcceleration);
        return toStringHelper.toString();
    }
}
