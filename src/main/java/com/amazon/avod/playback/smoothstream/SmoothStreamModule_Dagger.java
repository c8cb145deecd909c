/*
 * Dagger module whose provider builds a new SmoothStreamNativeLibrary, naming the
 * ATVPlaybackSmoothStream library, on each call.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;

/** Dagger module to provide SmoothStream dependencies. */
public class SmoothStreamModule_Dagger {
    public LoadableNativeLibrary provideSmoothStreamNativeLibrary() {
        return new SmoothStreamNativeLibrary();
    }
}
