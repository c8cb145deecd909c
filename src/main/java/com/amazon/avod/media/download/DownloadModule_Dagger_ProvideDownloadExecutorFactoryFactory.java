/*
 * Builds a DownloadExecutorFactory on each get(). get() pulls one value from each of its six
 * providers and hands them to the module's provider method. It then checks that the result is not
 * null. The module and providers are fixed at construction and never change afterwards.
 */
package com.amazon.avod.media.download;

import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.download.DownloadExecutorFactory;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Has one Provider field per parameter of the module method, plus the module itself.
 */
public final class DownloadModule_Dagger_ProvideDownloadExecutorFactoryFactory implements Factory<DownloadExecutorFactory> {
  public final DownloadModule_Dagger module;

  public final Provider<BaseDrmSystem> drmSystemProvider;

  public final Provider<ContentStore> contentStoreProvider;

  public final Provider<ContentSessionFactory> sessionFactoryProvider;

  public final Provider<QoSEventManagerFactory> qosEventManagerFactoryProvider;

  public final Provider<ContentUrlFetcher> urlFetcherProvider;

  public final Provider<RendererSchemeController> rendererSchemeControllerProvider;

  /**
   * Stores the module and providers only; nothing is resolved until get() runs.
   */
  public DownloadModule_Dagger_ProvideDownloadExecutorFactoryFactory(final DownloadModule_Dagger module, final Provider<BaseDrmSystem> drmSystemProvider, final Provider<ContentStore> contentStoreProvider, final Provider<ContentSessionFactory> sessionFactoryProvider, final Provider<QoSEventManagerFactory> qosEventManagerFactoryProvider, final Provider<ContentUrlFetcher> urlFetcherProvider, final Provider<RendererSchemeController> rendererSchemeControllerProvider) {
    this.module = module;
    this.drmSystemProvider = drmSystemProvider;
    this.contentStoreProvider = contentStoreProvider;
    this.sessionFactoryProvider = sessionFactoryProvider;
    this.qosEventManagerFactoryProvider = qosEventManagerFactoryProvider;
    this.urlFetcherProvider = urlFetcherProvider;
    this.rendererSchemeControllerProvider = rendererSchemeControllerProvider;
  }

  @Override
  public DownloadExecutorFactory get() {
    // Calls each provider's get() in parameter order and passes the results to the module method,
    // which builds a new object on every call. A null result raises a NullPointerException with
    // the message shown.
    return Preconditions.checkNotNull(
        module.provideDownloadExecutorFactory(drmSystemProvider.get(), contentStoreProvider.get(), sessionFactoryProvider.get(), qosEventManagerFactoryProvider.get(), urlFetcherProvider.get(), rendererSchemeControllerProvider.get()), 
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
