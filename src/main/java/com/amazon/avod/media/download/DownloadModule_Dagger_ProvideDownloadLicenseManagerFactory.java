/*
 * Produces a DownloadLicenseManager by taking a DRM system from its provider and passing it to the
 * module's provider method.
 */
package com.amazon.avod.media.download;

import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.BaseDrmSystem;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DownloadModule_Dagger_ProvideDownloadLicenseManagerFactory implements Factory<DownloadLicenseManager> {
  public final DownloadModule_Dagger module;

  public final Provider<BaseDrmSystem> drmSystemProvider;

  public DownloadModule_Dagger_ProvideDownloadLicenseManagerFactory(final DownloadModule_Dagger module, final Provider<BaseDrmSystem> drmSystemProvider) {
    this.module = module;
    this.drmSystemProvider = drmSystemProvider;
  }

  @Override
  public DownloadLicenseManager get() {
    // Each call asks the provider again and makes a new manager, and a null result raises a
    // NullPointerException.
    return Preconditions.checkNotNull(
        module.provideDownloadLicenseManager(drmSystemProvider.get()), 
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
