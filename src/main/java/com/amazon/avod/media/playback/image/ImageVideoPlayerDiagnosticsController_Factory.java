/*
 * Dagger factory for the diagnostics controller; the controller needs no dependencies, so one
 * shared INSTANCE builds a new controller on each get.
 */
package com.amazon.avod.media.playback.image;

import dagger.internal.Factory;

public final class ImageVideoPlayerDiagnosticsController_Factory implements Factory<ImageVideoPlayerDiagnosticsController> {
  public static final ImageVideoPlayerDiagnosticsController_Factory INSTANCE = new ImageVideoPlayerDiagnosticsController_Factory();

  @Override
  public ImageVideoPlayerDiagnosticsController get() {
    return new ImageVideoPlayerDiagnosticsController();
  }
}
