/*
 * Names the single native library to load. Loading itself is left to LoadableNativeLibraryBase,
 * which receives the list this override returns; a fresh mutable list is built on every call.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibraryBase;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * The native library behind {@link DashManifestJni} and {@link Mp4FragmentJni}.
 */
public class DashNativeLibrary extends LoadableNativeLibraryBase {
    @Override
    public List<String> getLibraryNames() {
        return Lists.newArrayList("AIVDash");
    }
}
