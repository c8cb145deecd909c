/*
 * Dagger factory that builds a new PlayerLifecycleWorkflow on each get() call, handing it the
 * config from the held provider.
 */
package com.amazon.avod.playback.session.workflow;

import com.amazon.avod.playback.config.PlayerLifecycleConfig;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlayerLifecycleWorkflow_Factory implements Factory<PlayerLifecycleWorkflow> {
  public final Provider<PlayerLifecycleConfig> playerLifecycleConfigProvider;

  public PlayerLifecycleWorkflow_Factory(
      Provider<PlayerLifecycleConfig> playerLifecycleConfigProvider) {
    this.playerLifecycleConfigProvider = playerLifecycleConfigProvider;
  }

  @Override
  public PlayerLifecycleWorkflow get() {
    // The provider is queried on every call, so each workflow gets whatever config is current.
    return new PlayerLifecycleWorkflow(playerLifecycleConfigProvider.get());
  }
}
