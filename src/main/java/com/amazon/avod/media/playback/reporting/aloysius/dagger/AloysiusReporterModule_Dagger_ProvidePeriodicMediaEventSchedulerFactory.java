/*
 * Dagger factory that returns the module's periodic media event scheduler, calling the module on
 * every get and throwing if it returns null. It takes no other dependencies.
 */
package com.amazon.avod.media.playback.reporting.aloysius.dagger;

import com.amazon.avod.media.events.PeriodicMediaEventScheduler;

import dagger.internal.Factory;

public final class AloysiusReporterModule_Dagger_ProvidePeriodicMediaEventSchedulerFactory implements Factory<PeriodicMediaEventScheduler> {
  private final AloysiusReporterModule_Dagger module;

  public AloysiusReporterModule_Dagger_ProvidePeriodicMediaEventSchedulerFactory(AloysiusReporterModule_Dagger module) {
    this.module = module;
  }

  @Override
  public PeriodicMediaEventScheduler get() {
    PeriodicMediaEventScheduler provided = module.providePeriodicMediaEventScheduler();
    // Null is rejected because the provider method is not declared nullable.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<PeriodicMediaEventScheduler> create(AloysiusReporterModule_Dagger module) {
    return new AloysiusReporterModule_Dagger_ProvidePeriodicMediaEventSchedulerFactory(module);
  }
}
