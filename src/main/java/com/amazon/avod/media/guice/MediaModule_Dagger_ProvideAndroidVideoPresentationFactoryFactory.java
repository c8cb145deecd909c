/*
 * Dagger factory that obtains an AndroidVideoPresentationFactory from its provider on every get
 * and returns it unchanged through the module method as a VideoPresentationFactory. The provider
 * is asked again on each get and decides whether instances repeat.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.media.playback.android.AndroidVideoPresentationFactory;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class MediaModule_Dagger_ProvideAndroidVideoPresentationFactoryFactory implements Factory {
    public final MediaModule_Dagger module;
    public final Provider<AndroidVideoPresentationFactory> videoPresentationFactoryProvider;

    public MediaModule_Dagger_ProvideAndroidVideoPresentationFactoryFactory(MediaModule_Dagger module, Provider<AndroidVideoPresentationFactory> videoPresentationFactoryProvider) {
        this.module = module;
        this.videoPresentationFactoryProvider = videoPresentationFactoryProvider;
    }

    @Override
    public Object get() {
        VideoPresentationFactory factory = this.module.provideAndroidVideoPresentationFactory(this.videoPresentationFactoryProvider.get());
        // Null is rejected here with a NullPointerException, since the provides method is not
        // marked as nullable.
        Objects.requireNonNull(factory, "Cannot return null from a non-@Nullable @Provides method");
        return factory;
    }
}
