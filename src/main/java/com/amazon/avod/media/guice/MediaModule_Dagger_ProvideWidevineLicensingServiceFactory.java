/*
 * Exposes a WidevineAvodLicensingService as the WidevineLicensingService binding: get() fetches
 * the concrete service from serviceProvider, routes it through the module's
 * provideWidevineLicensingService, and returns the result.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.drm.widevine.WidevineLicensingService;
import com.amazon.avod.media.service.WidevineAvodLicensingService;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class MediaModule_Dagger_ProvideWidevineLicensingServiceFactory
    implements Factory {
  public final MediaModule_Dagger module;

  public final Provider<WidevineAvodLicensingService> serviceProvider;

  public MediaModule_Dagger_ProvideWidevineLicensingServiceFactory(
      MediaModule_Dagger module, Provider<WidevineAvodLicensingService> serviceProvider) {
    this.module = module;
    this.serviceProvider = serviceProvider;
  }

  @Override
  public Object get() {
    // Both the provider lookup and the module call run again on every get(); no instance is stored
    // in this class.
    WidevineLicensingService service =
        module.provideWidevineLicensingService(serviceProvider.get());
    Objects.requireNonNull(service, "Cannot return null from a non-@Nullable @Provides method");
    return service;
  }
}
