package com.amazon.avod.media.framework.libraries;

/**
 * Defines base functionality for loading a native library.
 * Extending classes should provide specific implementation.
 */
public abstract class LoadableNativeLibraryBase implements LoadableNativeLibrary {
    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize() {
        // no-op
    }
}
