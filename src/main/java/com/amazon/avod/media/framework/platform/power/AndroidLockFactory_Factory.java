/*
 * Dagger factory that builds a new AndroidLockFactory on every get() call from an injected Context
 * provider.
 */
package com.amazon.avod.media.framework.platform.power;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AndroidLockFactory_Factory implements Factory<AndroidLockFactory> {
  public final Provider<Context> contextProvider;

  public AndroidLockFactory_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidLockFactory get() {
    // The Context is fetched from the provider on each call, not captured when this factory is
    // built.
    return new AndroidLockFactory(contextProvider.get());
  }
}
