/*
 * Stateless enum-singleton factory: create() always returns INSTANCE, whose get() builds a new
 * DefaultRunContext each time.
 */
package com.amazon.client.metrics.nexus;

import dagger.internal.Factory;

public enum DefaultRunContext_Factory implements Factory<DefaultRunContext> {
  INSTANCE;

  public static Factory<DefaultRunContext> create() {
    return INSTANCE;
  }

  @Override
  public DefaultRunContext get() {
    return new DefaultRunContext();
  }
}
