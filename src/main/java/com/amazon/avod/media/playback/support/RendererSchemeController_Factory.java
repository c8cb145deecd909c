/*
 * Dagger factory that builds a new RendererSchemeController on every get() call. create() always
 * returns the same single factory instance.
 */
package com.amazon.avod.media.playback.support;

import dagger.internal.Factory;

public final class RendererSchemeController_Factory implements Factory<RendererSchemeController> {
  private static final RendererSchemeController_Factory INSTANCE = new RendererSchemeController_Factory();

  @Override
  public RendererSchemeController get() {
    return new RendererSchemeController();
  }

  public static RendererSchemeController_Factory create() {
    return INSTANCE;
  }
}
