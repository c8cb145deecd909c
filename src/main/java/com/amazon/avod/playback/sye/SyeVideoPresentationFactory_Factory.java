/*
 * Implements Dagger's Factory for SyeVideoPresentationFactory by holding one Provider per
 * constructor argument. Each get() call asks every provider for a value, in the constructor's
 * argument order, and builds a new SyeVideoPresentationFactory, so no instance is cached here.
 */
package com.amazon.avod.playback.sye;

import android.content.Context;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.playback.reporting.aloysius.SyeAloysiusReporters;
import com.amazon.avod.mobileads.AdvertisingIdCollector;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SyeVideoPresentationFactory_Factory implements Factory<SyeVideoPresentationFactory> {
  public final Provider<SyeAloysiusReporters.Factory> reporterFactoryProvider;

  public final Provider<Context> contextProvider;

  public final Provider<EventReporterFactory> qosReporterFactoryProvider;

  public final Provider<AdvertisingIdCollector> advertisingIdCollectorProvider;

  public final Provider<MediaSystemSharedContext> sharedContextProvider;

  public SyeVideoPresentationFactory_Factory(
      Provider<SyeAloysiusReporters.Factory> reporterFactoryProvider,
      Provider<Context> contextProvider,
      Provider<EventReporterFactory> qosReporterFactoryProvider,
      Provider<AdvertisingIdCollector> advertisingIdCollectorProvider,
      Provider<MediaSystemSharedContext> sharedContextProvider) {
    this.reporterFactoryProvider = reporterFactoryProvider;
    this.contextProvider = contextProvider;
    this.qosReporterFactoryProvider = qosReporterFactoryProvider;
    this.advertisingIdCollectorProvider = advertisingIdCollectorProvider;
    this.sharedContextProvider = sharedContextProvider;
  }

  @Override
  public SyeVideoPresentationFactory get() {
    // A new factory is built on each call. Any provider that fails stops construction.
    return new SyeVideoPresentationFactory(
        reporterFactoryProvider.get(),
        contextProvider.get(),
        qosReporterFactoryProvider.get(),
        advertisingIdCollectorProvider.get(),
        sharedContextProvider.get());
  }
}
