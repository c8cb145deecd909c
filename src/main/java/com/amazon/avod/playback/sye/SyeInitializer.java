package com.amazon.avod.playback.sye;

/**
 * Tracks whether the Sye library has been initialized.
 */
public class SyeInitializer {
    /**
     * A static field shared by the whole process and not volatile.
     */
    public static boolean mHasInitialized = false;
}
