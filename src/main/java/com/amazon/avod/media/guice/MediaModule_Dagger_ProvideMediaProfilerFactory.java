/*
 * Supplies the MediaProfiler binding by calling the module's provideMediaProfiler with no
 * arguments on each get() and rejecting a null result.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.framework.profiling.MediaProfiler;

import dagger.internal.Factory;

import java.util.Objects;

public final class MediaModule_Dagger_ProvideMediaProfilerFactory
    implements Factory {
  public final MediaModule_Dagger module;

  public MediaModule_Dagger_ProvideMediaProfilerFactory(MediaModule_Dagger module) {
    this.module = module;
  }

  @Override
  public Object get() {
    MediaProfiler profiler = module.provideMediaProfiler();
    // A null profiler fails here with NullPointerException.
    Objects.requireNonNull(profiler, "Cannot return null from a non-@Nullable @Provides method");
    return profiler;
  }
}
