package com.amazon.avod.playerheuristics;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;

public class PlayerHeuristicsModule_Dagger {
  /**
   * Provides the Heuristic library for the app.
   *
   * @return an instance of the LoadableNativeLibrary for the native library containing Player Heuristics.
   */
  public LoadableNativeLibrary providePlayerHeuristicsNativeLibrary() {
    // Builds a new library object on every call; nothing is cached here.
    return new PlayerHeuristicsNativeLibrary();
  }
}
