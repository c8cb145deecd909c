/*
 * A single enum constant serves as the factory; create hands back that same constant every time.
 */
package com.amazon.client.metrics.nexus;

import dagger.internal.Factory;

/**
 * Stateless: every get() builds a new NexusEventUtil.
 */
public enum NexusEventUtil_Factory implements Factory<NexusEventUtil> {
  INSTANCE;

  @Override
  public NexusEventUtil get() {
    return new NexusEventUtil();
  }

  public static Factory<NexusEventUtil> create() {
    return INSTANCE;
  }
}
