/*
 * Supplies the ScheduledThreadPoolExecutor that the bootstrap synchronizer factory receives, taken
 * from the module's provideScheduledExecutorService. The factory neither creates nor shuts down
 * the executor. Whether each get() yields a new pool or a shared one depends on the module method.
 */
package com.amazon.avod.sonarclientsdk.platform;

import dagger.internal.Factory;

import java.util.Objects;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class SonarModule_Dagger_ProvideScheduledExecutorServiceFactory implements Factory<ScheduledThreadPoolExecutor> {
  private final SonarModule_Dagger module;

  public SonarModule_Dagger_ProvideScheduledExecutorServiceFactory(SonarModule_Dagger module) {
    this.module = module;
  }

  @Override
  public ScheduledThreadPoolExecutor get() {
    ScheduledThreadPoolExecutor executor = module.provideScheduledExecutorService();
    Objects.requireNonNull(executor, "Cannot return null from a non-@Nullable @Provides method");
    return executor;
  }

  public static Factory<ScheduledThreadPoolExecutor> create(
      SonarModule_Dagger module) {
    return new SonarModule_Dagger_ProvideScheduledExecutorServiceFactory(module);
  }

  /**
   * Returns the module's executor without the null check that get() applies.
   */
  public static ScheduledThreadPoolExecutor proxyProvideScheduledExecutorService(
      SonarModule_Dagger instance) {
    return instance.provideScheduledExecutorService();
  }
}
