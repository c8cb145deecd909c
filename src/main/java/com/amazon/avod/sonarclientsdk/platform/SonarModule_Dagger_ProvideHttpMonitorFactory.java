/*
 * Builds the HttpMonitor by first resolving an HttpGet from its provider and then passing it to
 * the module's provideHttpMonitor. The HttpGet provider is read only inside get(), so constructing
 * this factory does no HTTP setup. A null monitor from the module is rejected.
 */
package com.amazon.avod.sonarclientsdk.platform;

import com.amazon.avod.sonarclientsdk.monitor.active.http.HttpGet;
import com.amazon.avod.sonarclientsdk.monitor.active.http.HttpMonitor;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class SonarModule_Dagger_ProvideHttpMonitorFactory implements Factory<HttpMonitor> {
  private final SonarModule_Dagger module;

  private final Provider<HttpGet> httpGetProvider;

  public SonarModule_Dagger_ProvideHttpMonitorFactory(SonarModule_Dagger module,
      Provider<HttpGet> httpGetProvider) {
    this.module = module;
    this.httpGetProvider = httpGetProvider;
  }

  @Override
  public HttpMonitor get() {
    HttpMonitor monitor = module.provideHttpMonitor(httpGetProvider.get());
    // This check covers only the returned monitor and raises NullPointerException with the message
    // shown.
    Objects.requireNonNull(monitor, "Cannot return null from a non-@Nullable @Provides method");
    return monitor;
  }

  public static Factory<HttpMonitor> create(SonarModule_Dagger module,
      Provider<HttpGet> httpGetProvider) {
    return new SonarModule_Dagger_ProvideHttpMonitorFactory(module, httpGetProvider);
  }
}
