package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibraryBase;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Class that handles loading of Native Code used for playback,
 * for programmatically loading libraries, if necessary
 */
public class SmoothStreamNativeLibrary extends LoadableNativeLibraryBase {
    @Override
    public List<String> getLibraryNames() {
        // Only this library is listed; a fresh mutable list is returned per call.
        return Lists.newArrayList("ATVPlaybackSmoothStream");
    }
}
