/*
 * Turns the module's batch-listener method into a Dagger Factory. On each get(), it reads the
 * producer set from its provider and passes it to provideBatchDispatcherListener.
 */
package com.amazon.avod.media.events.dagger;

import com.amazon.avod.media.events.BatchDispatcherListener;
import com.amazon.avod.media.events.MediaEventProducer;

import dagger.internal.Factory;

import java.util.Objects;
import java.util.Set;

import javax.inject.Provider;

public final class MediaEventModule_Dagger_ProvideBatchDispatcherListenerFactory implements Factory<BatchDispatcherListener> {
  public final MediaEventModule_Dagger module;

  public final Provider<Set<MediaEventProducer>> producersProvider;

  public MediaEventModule_Dagger_ProvideBatchDispatcherListenerFactory(MediaEventModule_Dagger module,
      Provider<Set<MediaEventProducer>> producersProvider) {
    this.module = module;
    this.producersProvider = producersProvider;
  }

  @Override
  public BatchDispatcherListener get() {
    // A null result from the module raises a NullPointerException with this message instead of
    // reaching the caller.
    return Objects.requireNonNull(module.provideBatchDispatcherListener(producersProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
