/*
 * Supplies the HttpGet that the HTTP monitor factory consumes. It obtains it from the module's
 * provideHttpGet on each get(), with nothing cached here.
 */
package com.amazon.avod.sonarclientsdk.platform;

import com.amazon.avod.sonarclientsdk.monitor.active.http.HttpGet;

import dagger.internal.Factory;

import java.util.Objects;

public final class SonarModule_Dagger_ProvideHttpGetFactory implements Factory<HttpGet> {
  private final SonarModule_Dagger module;

  public SonarModule_Dagger_ProvideHttpGetFactory(SonarModule_Dagger module) {
    this.module = module;
  }

  @Override
  public HttpGet get() {
    HttpGet httpGet = module.provideHttpGet();
    // A null HttpGet fails fast here with NullPointerException rather than later inside the
    // monitor.
    Objects.requireNonNull(httpGet, "Cannot return null from a non-@Nullable @Provides method");
    return httpGet;
  }

  public static Factory<HttpGet> create(SonarModule_Dagger module) {
    return new SonarModule_Dagger_ProvideHttpGetFactory(module);
  }
}
