package com.amazon.avod.media.framework.libraries;

import java.util.List;

/**
 * Defines behavior for loading a native library and any other required operations for
 * properly configuring one right before it is to be used.
 */
public interface LoadableNativeLibrary {

    /**
     * @return the names of libraries that will be loaded into memory for a particular implementation.
     */
    List<String> getLibraryNames();

    /**
     * Call to initialize a given version of a native library before being loaded into memory.
     * WARNING: this should be called on a background thread to prevent blocking stalls on the main thread.
     */
    void initialize();
}
