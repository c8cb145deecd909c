/*
 * Supplies SonarLoadTestController to Dagger. Each get() takes one
 * HeadlessStreamingControllerInterface from its provider and passes it to the module's
 * provideSonarLoadTestController, and create is a static equivalent of the constructor.
 */
package com.amazon.avod.sonarclientsdk.platform;

import com.amazon.avod.sonarclientsdk.loadtest.SonarLoadTestController;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class SonarModule_Dagger_ProvideSonarLoadTestControllerFactory implements Factory<SonarLoadTestController> {
  private final SonarModule_Dagger module;

  private final Provider<HeadlessStreamingControllerInterface> headlessStreamingControllerProvider;

  public SonarModule_Dagger_ProvideSonarLoadTestControllerFactory(SonarModule_Dagger module,
      Provider<HeadlessStreamingControllerInterface> headlessStreamingControllerProvider) {
    this.module = module;
    this.headlessStreamingControllerProvider = headlessStreamingControllerProvider;
  }

  @Override
  public SonarLoadTestController get() {
    // The provider is asked before the module method runs, so an exception from it skips the
    // module call. A null from the module is rejected with a NullPointerException rather than
    // returned.
    return Objects.requireNonNull(module.provideSonarLoadTestController(headlessStreamingControllerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SonarLoadTestController> create(SonarModule_Dagger module,
      Provider<HeadlessStreamingControllerInterface> headlessStreamingControllerProvider) {
    return new SonarModule_Dagger_ProvideSonarLoadTestControllerFactory(module, headlessStreamingControllerProvider);
  }
}
