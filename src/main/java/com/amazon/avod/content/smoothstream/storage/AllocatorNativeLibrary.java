/*
 * Names the one native library to load for the allocator.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibraryBase;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * The native library behind {@link NativeMemoryAllocatorJni}.
 */
public class AllocatorNativeLibrary extends LoadableNativeLibraryBase {
    @Override
    public List<String> getLibraryNames() {
        // A new mutable list holding the single base name; the loading itself is left to
        // LoadableNativeLibraryBase.
        return Lists.newArrayList("AIVMemoryAllocator");
    }
}
