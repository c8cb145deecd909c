/*
 * Exposes a PlayReadyAvodLicensingService as the PlayReadyLicensingService binding: get() pulls
 * the concrete service from serviceProvider, passes it through the module's
 * providePlayReadyLicensingService, and returns the result.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.drm.playready.PlayReadyLicensingService;
import com.amazon.avod.media.service.PlayReadyAvodLicensingService;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class MediaModule_Dagger_ProvidePlayReadyLicensingServiceFactory
    implements Factory {
  public final MediaModule_Dagger module;

  public final Provider<PlayReadyAvodLicensingService> serviceProvider;

  public MediaModule_Dagger_ProvidePlayReadyLicensingServiceFactory(
      MediaModule_Dagger module, Provider<PlayReadyAvodLicensingService> serviceProvider) {
    this.module = module;
    this.serviceProvider = serviceProvider;
  }

  @Override
  public Object get() {
    // The module call is repeated on each get(), so whether callers share one service depends on
    // serviceProvider and the module, not on this class.
    PlayReadyLicensingService service =
        module.providePlayReadyLicensingService(serviceProvider.get());
    Objects.requireNonNull(service, "Cannot return null from a non-@Nullable @Provides method");
    return service;
  }
}
