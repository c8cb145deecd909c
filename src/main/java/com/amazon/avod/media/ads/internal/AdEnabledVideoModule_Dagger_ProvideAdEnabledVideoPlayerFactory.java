/*
 * Supplies AdEnabledVideoPlayer to the dependency graph by calling the module's provide method on
 * every get().
 */
package com.amazon.avod.media.ads.internal;

import dagger.internal.Factory;

@SuppressWarnings({
        "unused"
})
public final class AdEnabledVideoModule_Dagger_ProvideAdEnabledVideoPlayerFactory implements Factory<AdEnabledVideoPlayer> {
    public final AdEnabledVideoModule_Dagger module;

    public AdEnabledVideoModule_Dagger_ProvideAdEnabledVideoPlayerFactory(AdEnabledVideoModule_Dagger module) {
        this.module = module;
    }

    @Override
    public AdEnabledVideoPlayer get() {
        AdEnabledVideoPlayer result = module.provideAdEnabledVideoPlayer();
        // The provide method is not nullable, so a null result becomes a NullPointerException here
        // rather than reaching an injection site.
        if (result == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return result;
    }
}
