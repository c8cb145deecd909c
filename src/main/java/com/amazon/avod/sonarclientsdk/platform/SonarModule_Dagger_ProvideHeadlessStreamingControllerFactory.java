/*
 * Supplies the HeadlessStreamingControllerInterface implementation chosen by the module's
 * provideHeadlessStreamingController. The factory needs no other dependency and calls the module
 * on every get().
 */
package com.amazon.avod.sonarclientsdk.platform;

import dagger.internal.Factory;

import java.util.Objects;

public final class SonarModule_Dagger_ProvideHeadlessStreamingControllerFactory implements Factory<HeadlessStreamingControllerInterface> {
  private final SonarModule_Dagger module;

  public SonarModule_Dagger_ProvideHeadlessStreamingControllerFactory(SonarModule_Dagger module) {
    this.module = module;
  }

  @Override
  public HeadlessStreamingControllerInterface get() {
    HeadlessStreamingControllerInterface controller = module.provideHeadlessStreamingController();
    // Throws NullPointerException if the module returns null, since the binding is treated as
    // non-nullable.
    Objects.requireNonNull(controller, "Cannot return null from a non-@Nullable @Provides method");
    return controller;
  }

  public static Factory<HeadlessStreamingControllerInterface> create(
      SonarModule_Dagger module) {
    return new SonarModule_Dagger_ProvideHeadlessStreamingControllerFactory(module);
  }
}
