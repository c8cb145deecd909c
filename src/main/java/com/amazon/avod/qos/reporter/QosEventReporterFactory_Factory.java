/*
 * Dagger factory that builds a new QosEventReporterFactory on each get(), using the current values
 * of two providers.
 */
package com.amazon.avod.qos.reporter;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.playback.capability.BatteryInfoProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class QosEventReporterFactory_Factory implements Factory<QosEventReporterFactory> {
  public final Provider<MediaSystemSharedContext> sharedContextProvider;

  public final Provider<BatteryInfoProvider> batteryInfoProvider;

  public QosEventReporterFactory_Factory(
      Provider<MediaSystemSharedContext> sharedContextProvider,
      Provider<BatteryInfoProvider> batteryInfoProvider) {
    this.sharedContextProvider = sharedContextProvider;
    this.batteryInfoProvider = batteryInfoProvider;
  }

  @Override
  public QosEventReporterFactory get() {
    // Nothing is cached, so each get() resolves both providers again and constructs a new factory,
    // which repeats that factory's device identity check.
    return new QosEventReporterFactory(sharedContextProvider.get(), batteryInfoProvider.get());
  }
}
