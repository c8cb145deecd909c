/*
 * Names the single native library, AIVHeuristics, that the shared loader base loads.
 */
package com.amazon.avod.playerheuristics;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibraryBase;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * The native heuristics library (lib AIVHeuristics) the DASH bitrate selection runs in.
 */
public class PlayerHeuristicsNativeLibrary extends LoadableNativeLibraryBase {
    @Override
    public List<String> getLibraryNames() {
        // Lists.newArrayList builds a fresh mutable list on each call, so a caller changing one
        // cannot alter later results.
        return Lists.newArrayList("AIVHeuristics");
    }
}
