/*
 * Supplies FileRing.Factory objects through the injector's Factory interface. Each get() reads the
 * Context provider again and returns a new FileRing.Factory built on that Context.
 */
package com.amazon.client.metrics.nexus;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FileRing_Factory_Factory implements Factory<FileRing.Factory> {
  private final Provider<Context> contextProvider;

  public FileRing_Factory_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  public static Factory<FileRing.Factory> create(Provider<Context> contextProvider) {
    return new FileRing_Factory_Factory(contextProvider);
  }

  @Override
  public FileRing.Factory get() {
    return new FileRing.Factory(contextProvider.get());
  }
}
