/*
 * Dagger factory that, on each get, fetches a RendererSchemeController from its provider and has
 * the module construct a new ConfigurablePlaybackSupportEvaluator around it, so successive calls
 * never return the same evaluator.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.playback.support.ConfigurablePlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class MediaModule_Dagger_ProvideConfigurablePlaybackSupportEvaluatorFactory implements Factory {
    public final MediaModule_Dagger module;
    public final Provider<RendererSchemeController> rendererSchemeControllerProvider;

    public MediaModule_Dagger_ProvideConfigurablePlaybackSupportEvaluatorFactory(MediaModule_Dagger module, Provider<RendererSchemeController> rendererSchemeControllerProvider) {
        this.module = module;
        this.rendererSchemeControllerProvider = rendererSchemeControllerProvider;
    }

    @Override
    public Object get() {
        ConfigurablePlaybackSupportEvaluator evaluator = this.module.provideConfigurablePlaybackSupportEvaluator(this.rendererSchemeControllerProvider.get());
        // Enforces the non-nullable provides contract with a NullPointerException carrying this
        // message.
        Objects.requireNonNull(evaluator, "Cannot return null from a non-@Nullable @Provides method");
        return evaluator;
    }
}
