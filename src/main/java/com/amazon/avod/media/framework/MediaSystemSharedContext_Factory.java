/*
 * Dagger factory with one shared INSTANCE; each get() builds a new MediaSystemSharedContext, with
 * its own eight-thread executor.
 */
package com.amazon.avod.media.framework;

import dagger.internal.Factory;

public final class MediaSystemSharedContext_Factory implements Factory<MediaSystemSharedContext> {
  public static final MediaSystemSharedContext_Factory INSTANCE = new MediaSystemSharedContext_Factory();

  @Override
  public MediaSystemSharedContext get() {
    return new MediaSystemSharedContext();
  }
}
