/*
 * Holds the sizes, in megabytes, and the on/off checks that govern the native fragment store, read
 * through the single INSTANCE. The private constructor stops any other instance from being made.
 */
package com.amazon.avod.content.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * Sizing and safety checks of the native memory store of fragments.
 */
public class DynamicMemoryStoreConfig extends MediaConfigBase {
    public static final DynamicMemoryStoreConfig INSTANCE = new DynamicMemoryStoreConfig();

    /**
     * Native memory set aside for audio, 4 MB by default.
     */
    public final ConfigurationValue<Integer> mNativeMemoryAllocationForAudioInMegabytes = newIntConfigValue("memoryStore_nativeMemoryAllocationForAudioInMegabytes", 4);
    /**
     * Gap in MB between the largest and smallest native allocation, 10 by default; only these two
     * sizes have getters.
     */
    public final ConfigurationValue<Integer> mNativeMemoryAllocationGapBetweenMaxAndMinInMegabytes = newIntConfigValue("memoryStore_nativeMemoryAllocationGapBetweenMaxAndMinInMegabytes", 10);
    /**
     * Checks of the heap version, of thread interruption and of whether content is still active
     * while a stream is copied; all three default to true and are read through their fields.
     */
    public final ConfigurationValue<Boolean> mCheckHeapVersion = newBooleanConfigValue("memoryStore_checkHeapVersion", true);
    public final ConfigurationValue<Boolean> mCheckThreadInterrupt = newBooleanConfigValue("memoryStore_checkThreadInterrupt", true);
    public final ConfigurationValue<Boolean> mCopyStreamCheckContentActive = newBooleanConfigValue("memoryStore_copyStreamCheckContentActive", true);

    private DynamicMemoryStoreConfig() {
    }

    public int getNativeMemoryAllocationForAudioInMegabytes() { return mNativeMemoryAllocationForAudioInMegabytes.getValue(); }
    public int getNativeMemoryAllocationGapBetweenMaxAndMinInMegabytes() { return mNativeMemoryAllocationGapBetweenMaxAndMinInMegabytes.getValue(); }
}
