/*
 * Dagger factory whose get pulls an AdEnabledVideoPresentationFactory from its provider and
 * returns it, via the module, under the VideoPresentationFactory type, so callers asking for that
 * type through this factory receive the ad-enabled one.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.playback.session.AdEnabledVideoPresentationFactory;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class MediaModule_Dagger_ProvideAdEnabledVideoPresentationFactoryFactory implements Factory {
    public final MediaModule_Dagger module;
    public final Provider<AdEnabledVideoPresentationFactory> videoPresentationFactoryProvider;

    public MediaModule_Dagger_ProvideAdEnabledVideoPresentationFactoryFactory(MediaModule_Dagger module, Provider<AdEnabledVideoPresentationFactory> videoPresentationFactoryProvider) {
        this.module = module;
        this.videoPresentationFactoryProvider = videoPresentationFactoryProvider;
    }

    @Override
    public Object get() {
        VideoPresentationFactory factory = this.module.provideAdEnabledVideoPresentationFactory(this.videoPresentationFactoryProvider.get());
        // A null from the module is turned into a NullPointerException with this message rather
        // than returned.
        Objects.requireNonNull(factory, "Cannot return null from a non-@Nullable @Provides method");
        return factory;
    }
}
