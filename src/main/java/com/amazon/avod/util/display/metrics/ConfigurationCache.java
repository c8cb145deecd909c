package com.amazon.avod.util.display.metrics;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Cache of a prior configuration of the device. Defines various screen dimensions.
 */
public class ConfigurationCache {
    /**
     * Holds the shared instance, created when this holder class is first loaded. The field is
     * volatile, so a reassignment on one thread is seen by readers on others.
     */
    public static class SingletonHolder {
        public static volatile ConfigurationCache sInstance = new ConfigurationCache();
    }

    /**
     * Allows many concurrent readers or one writer at a time.
     */
    public final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    /**
     * The usable screen width in pixels, oriented vertically.
     */
    public int getPortraitScreenWidthPx() {
        throw null;
    }

    /**
     * The usable screen width in pixels, oriented horizontally.
     */
    public int getLandscapeScreenWidthPx() {
        throw null;
    }

    /**
     * The usable screen height in pixels.
     */
    public int getUsableScreenHeightPx() {
        throw null;
    }

    /**
     * The usable screen width in pixels.
     */
    public int getUsableScreenWidthPx() {
        throw null;
    }

    /**
     * The usable screen width in device independent pixels (Dp), oriented vertically.
     */
    public int getPortraitScreenWidthDp() {
        throw null;
    }

    /**
     * The usable screen width in device independent pixels (Dp), oriented horizontally.
     */
    public int getLandscapeScreenWidthDp() {
        throw null;
    }
}
