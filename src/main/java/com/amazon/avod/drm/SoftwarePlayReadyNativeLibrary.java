/*
 * Names the single native library to load for software PlayReady.
 */
package com.amazon.avod.drm;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibraryBase;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * The native library behind {@link SoftwarePlayReadyDrmFramework}.
 */
public class SoftwarePlayReadyNativeLibrary extends LoadableNativeLibraryBase {
    @Override
    public List<String> getLibraryNames() {
        // Builds a new mutable list on each call, so a caller may change it without affecting
        // later calls.
        return Lists.newArrayList("AIVPlayReady");
    }
}
