/*
 * Wraps provideScheduledExecutorService as a Dagger Factory with no providers.
 */
package com.amazon.avod.media.events.dagger;

import dagger.internal.Factory;

import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;

public final class MediaEventModule_Dagger_ProvideScheduledExecutorServiceFactory implements Factory<ScheduledExecutorService> {
  public final MediaEventModule_Dagger module;

  public MediaEventModule_Dagger_ProvideScheduledExecutorServiceFactory(
      MediaEventModule_Dagger module) {
    this.module = module;
  }

  @Override
  public ScheduledExecutorService get() {
    // Each get() returns a new two-thread scheduled pool, so without scoping every injection site
    // gets its own pool; a null result throws NullPointerException.
    return Objects.requireNonNull(module.provideScheduledExecutorService(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
