/*
 * Dagger factory that stores providers for the shared media context and the power management lock
 * factory. Each get call resolves both and builds a new AmazonVideoPlayerFactory.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.platform.power.PowerManagementLockFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * A factory that creates an {@link AmazonVideoPlayerFactory}.
 */
public final class AmazonVideoPlayerFactory_Factory implements Factory<AmazonVideoPlayerFactory> {
  public final Provider<MediaSystemSharedContext> sharedContextProvider;

  public final Provider<PowerManagementLockFactory> lockFactoryProvider;

  public AmazonVideoPlayerFactory_Factory(Provider<MediaSystemSharedContext> sharedContextProvider, Provider<PowerManagementLockFactory> lockFactoryProvider) {
    this.sharedContextProvider = sharedContextProvider;
    this.lockFactoryProvider = lockFactoryProvider;
  }

  @Override
  public AmazonVideoPlayerFactory get() {
    // Both providers are resolved on every call; a null from either ends in a NullPointerException
    // inside the constructor.
    return new AmazonVideoPlayerFactory(sharedContextProvider.get(), lockFactoryProvider.get());
  }
}
