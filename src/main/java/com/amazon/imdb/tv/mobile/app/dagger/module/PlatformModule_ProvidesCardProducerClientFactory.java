/*
 * A Dagger factory that supplies a CardProducerClient on each get call by resolving a Context from
 * its provider and passing it to the module's providesCardProducerClient method.
 */
package com.amazon.imdb.tv.mobile.app.dagger.module;

import android.content.Context;

import com.amazon.firecard.producer.CardProducerClient;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class PlatformModule_ProvidesCardProducerClientFactory implements Factory {
  public final PlatformModule module;

  public final Provider<Context> contextProvider;

  public PlatformModule_ProvidesCardProducerClientFactory(PlatformModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public Object get() {
    CardProducerClient client = module.providesCardProducerClient(contextProvider.get());
    // A null from the module fails here with a NullPointerException carrying this message, instead
    // of reaching the code being injected.
    Objects.requireNonNull(client, "Cannot return null from a non-@Nullable @Provides method");
    return client;
  }
}
