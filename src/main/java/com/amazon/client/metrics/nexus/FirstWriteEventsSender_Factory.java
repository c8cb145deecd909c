/*
 * Supplies FirstWriteEventsSender objects through the injector's Factory interface. Each get()
 * pulls a Context and a NexusWeblabs from their providers and builds a new sender. Every call
 * therefore yields a distinct instance with its own already-scheduled set.
 */
package com.amazon.client.metrics.nexus;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FirstWriteEventsSender_Factory implements Factory<FirstWriteEventsSender> {
  private final Provider<Context> contextProvider;

  private final Provider<NexusWeblabs> nexusWeblabsProvider;

  public FirstWriteEventsSender_Factory(Provider<Context> contextProvider,
      Provider<NexusWeblabs> nexusWeblabsProvider) {
    this.contextProvider = contextProvider;
    this.nexusWeblabsProvider = nexusWeblabsProvider;
  }

  /**
   * Only wraps the providers; nothing is resolved until get() is called.
   */
  public static Factory<FirstWriteEventsSender> create(Provider<Context> contextProvider,
      Provider<NexusWeblabs> nexusWeblabsProvider) {
    return new FirstWriteEventsSender_Factory(contextProvider, nexusWeblabsProvider);
  }

  @Override
  public FirstWriteEventsSender get() {
    return new FirstWriteEventsSender(contextProvider.get(), nexusWeblabsProvider.get());
  }
}
