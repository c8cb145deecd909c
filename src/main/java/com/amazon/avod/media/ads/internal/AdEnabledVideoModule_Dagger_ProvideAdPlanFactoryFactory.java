/*
 * Supplies an AdPlanFactory by resolving an AdManagerBasedAdPlanFactory from its provider and
 * passing it to the module's provideAdPlanFactory on every get().
 */
package com.amazon.avod.media.ads.internal;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
        "unused"
})
public final class AdEnabledVideoModule_Dagger_ProvideAdPlanFactoryFactory implements Factory<AdPlanFactory> {
    public final AdEnabledVideoModule_Dagger module;

    public final Provider<AdManagerBasedAdPlanFactory> factoryProvider;

    public AdEnabledVideoModule_Dagger_ProvideAdPlanFactoryFactory(AdEnabledVideoModule_Dagger module,
                                                                   Provider<AdManagerBasedAdPlanFactory> factoryProvider) {
        this.module = module;
        this.factoryProvider = factoryProvider;
    }

    @Override
    public AdPlanFactory get() {
        // The provider is queried on every call, so whether the same factory instance comes back
        // depends on how that binding is scoped; a null module result throws below.
        AdPlanFactory result = module.provideAdPlanFactory(factoryProvider.get());
        if (result == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return result;
    }
}
