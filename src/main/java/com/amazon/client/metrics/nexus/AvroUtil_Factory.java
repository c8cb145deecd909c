package com.amazon.client.metrics.nexus;

import dagger.internal.Factory;

/**
 * Dagger factory whose single enum instance builds a new AvroUtil on each get call.
 */
public enum AvroUtil_Factory implements Factory<AvroUtil> {
  INSTANCE;

  @Override
  public AvroUtil get() {
    return new AvroUtil();
  }

  public static Factory<AvroUtil> create() {
    return INSTANCE;
  }
}
