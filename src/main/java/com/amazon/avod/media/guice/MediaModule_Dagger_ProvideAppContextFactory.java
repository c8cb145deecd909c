/*
 * Dagger factory that gets the MediaSystemSharedContext from its provider on each get and returns
 * the application Context that the module reads from it through getAppContext.
 */
package com.amazon.avod.media.guice;

import android.content.Context;

import com.amazon.avod.media.framework.MediaSystemSharedContext;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class MediaModule_Dagger_ProvideAppContextFactory implements Factory {
    public final MediaModule_Dagger module;
    public final Provider<MediaSystemSharedContext> contextProvider;

    public MediaModule_Dagger_ProvideAppContextFactory(MediaModule_Dagger module, Provider<MediaSystemSharedContext> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    @Override
    public Object get() {
        Context context = this.module.provideAppContext(this.contextProvider.get());
        // A null context from the shared context fails here with NullPointerException.
        Objects.requireNonNull(context, "Cannot return null from a non-@Nullable @Provides method");
        return context;
    }
}
