/*
 * Dagger factory that builds a new BatteryInfoProvider on each get(), taking the Context from the
 * injected provider at that moment.
 */
package com.amazon.avod.playback.capability;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BatteryInfoProvider_Factory implements Factory<BatteryInfoProvider> {
  public final Provider<Context> contextProvider;

  public BatteryInfoProvider_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BatteryInfoProvider get() {
    return new BatteryInfoProvider(contextProvider.get());
  }
}
