/*
 * Supplies the SonarNotificationListenerController by delegating to the module's no-argument
 * provideNotificationListenerController, both through get() and through a static proxy. The
 * factory keeps only the module reference and resolves nothing until it is asked.
 */
package com.amazon.avod.sonarclientsdk.platform;

import com.amazon.avod.sonarclientsdk.notification.SonarNotificationListenerController;

import dagger.internal.Factory;

import java.util.Objects;

public final class SonarModule_Dagger_ProvideNotificationListenerControllerFactory implements Factory<SonarNotificationListenerController> {
  private final SonarModule_Dagger module;

  public SonarModule_Dagger_ProvideNotificationListenerControllerFactory(
      SonarModule_Dagger module) {
    this.module = module;
  }

  @Override
  public SonarNotificationListenerController get() {
    SonarNotificationListenerController controller = module.provideNotificationListenerController();
    // Non-null guard: a null controller throws NullPointerException with the message shown.
    Objects.requireNonNull(controller, "Cannot return null from a non-@Nullable @Provides method");
    return controller;
  }

  public static Factory<SonarNotificationListenerController> create(
      SonarModule_Dagger module) {
    return new SonarModule_Dagger_ProvideNotificationListenerControllerFactory(module);
  }

  /**
   * Bypasses the guard in get(), so a caller of this method receives a null result unchanged if
   * the module returns one.
   */
  public static SonarNotificationListenerController proxyProvideNotificationListenerController(
      SonarModule_Dagger instance) {
    return instance.provideNotificationListenerController();
  }
}
