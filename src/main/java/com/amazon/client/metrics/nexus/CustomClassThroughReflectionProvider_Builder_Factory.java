package com.amazon.client.metrics.nexus;

import dagger.internal.Factory;

/**
 * Dagger factory that returns a new, raw-typed Builder on each get. create casts the single enum
 * instance to the Builder<T> factory the caller asks for, which works because generic types are
 * erased at runtime.
 */
public enum CustomClassThroughReflectionProvider_Builder_Factory
    implements Factory<CustomClassThroughReflectionProvider.Builder> {
  INSTANCE;

  @Override
  public CustomClassThroughReflectionProvider.Builder get() {
    return new CustomClassThroughReflectionProvider.Builder();
  }

  @SuppressWarnings("unchecked")
  public static <T> Factory<CustomClassThroughReflectionProvider.Builder<T>> create() {
    return (Factory) INSTANCE;
  }
}
