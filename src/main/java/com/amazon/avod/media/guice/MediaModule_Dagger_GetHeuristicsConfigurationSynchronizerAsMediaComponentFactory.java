/*
 * Dagger factory that, on each get, takes a DefaultHeuristicsConfigurationSynchronizer from its
 * provider and passes it through MediaModule_Dagger, which hands back the same object typed as a
 * MediaComponent. Whether each call yields a fresh synchronizer depends on how the provider is
 * bound.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.service.playbackoptimizationservice.DefaultHeuristicsConfigurationSynchronizer;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class MediaModule_Dagger_GetHeuristicsConfigurationSynchronizerAsMediaComponentFactory implements Factory {
    public final MediaModule_Dagger module;
    public final Provider<DefaultHeuristicsConfigurationSynchronizer> defaultHeuristicsConfigurationSynchronizerProvider;

    public MediaModule_Dagger_GetHeuristicsConfigurationSynchronizerAsMediaComponentFactory(MediaModule_Dagger module, Provider<DefaultHeuristicsConfigurationSynchronizer> defaultHeuristicsConfigurationSynchronizerProvider) {
        this.module = module;
        this.defaultHeuristicsConfigurationSynchronizerProvider = defaultHeuristicsConfigurationSynchronizerProvider;
    }

    @Override
    public Object get() {
        MediaComponent component = this.module.getHeuristicsConfigurationSynchronizerAsMediaComponent(this.defaultHeuristicsConfigurationSynchronizerProvider.get());
        // The module method may not return null; a null result throws NullPointerException here
        // instead of being injected.
        Objects.requireNonNull(component, "Cannot return null from a non-@Nullable @Provides method");
        return component;
    }
}
