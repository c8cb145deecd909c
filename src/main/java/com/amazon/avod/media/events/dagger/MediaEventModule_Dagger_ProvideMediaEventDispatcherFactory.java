/*
 * Adapts provideMediaEventDispatcher to a Dagger Factory. The constructor only stores the module
 * and six providers. Each get() resolves the queue, report DAO, dispatcher services, executor,
 * reporter factory and batch listener, in that order, and hands them to the module, which builds a
 * new dispatcher. Because the providers are read on every call, whether two dispatchers share a
 * queue or executor depends on how those providers are scoped.
 */
package com.amazon.avod.media.events.dagger;

import com.amazon.avod.media.events.BatchDispatcherListener;
import com.amazon.avod.media.events.MediaEventDispatcher;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaReportDispatcherServices;
import com.amazon.avod.media.events.dao.MediaReportDAO;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import dagger.internal.Factory;

import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

public final class MediaEventModule_Dagger_ProvideMediaEventDispatcherFactory implements Factory<MediaEventDispatcher> {
  /**
   * Module instance whose method performs the construction.
   */
  public final MediaEventModule_Dagger module;

  public final Provider<MediaEventQueue> queueProvider;

  public final Provider<MediaReportDAO> mediaReportDAOProvider;

  public final Provider<MediaReportDispatcherServices> mediaReportDispatcherServicesProvider;

  /**
   * This provider is read on every get(). The module's executor method creates a fresh pool on
   * each call, so an unscoped binding gives each dispatcher its own pool.
   */
  public final Provider<ScheduledExecutorService> scheduledExecutorServiceProvider;

  public final Provider<QosEventReporterFactory> reporterFactoryProvider;

  public final Provider<BatchDispatcherListener> batchDispatcherListenerProvider;

  public MediaEventModule_Dagger_ProvideMediaEventDispatcherFactory(
      MediaEventModule_Dagger module, Provider<MediaEventQueue> queueProvider,
      Provider<MediaReportDAO> mediaReportDAOProvider,
      Provider<MediaReportDispatcherServices> mediaReportDispatcherServicesProvider,
      Provider<ScheduledExecutorService> scheduledExecutorServiceProvider,
      Provider<QosEventReporterFactory> reporterFactoryProvider,
      Provider<BatchDispatcherListener> batchDispatcherListenerProvider) {
    this.module = module;
    this.queueProvider = queueProvider;
    this.mediaReportDAOProvider = mediaReportDAOProvider;
    this.mediaReportDispatcherServicesProvider = mediaReportDispatcherServicesProvider;
    this.scheduledExecutorServiceProvider = scheduledExecutorServiceProvider;
    this.reporterFactoryProvider = reporterFactoryProvider;
    this.batchDispatcherListenerProvider = batchDispatcherListenerProvider;
  }

  @Override
  public MediaEventDispatcher get() {
    // A null dispatcher from the module throws NullPointerException with this message.
    return Objects.requireNonNull(module.provideMediaEventDispatcher(queueProvider.get(), mediaReportDAOProvider.get(), mediaReportDispatcherServicesProvider.get(), scheduledExecutorServiceProvider.get(), reporterFactoryProvider.get(), batchDispatcherListenerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
