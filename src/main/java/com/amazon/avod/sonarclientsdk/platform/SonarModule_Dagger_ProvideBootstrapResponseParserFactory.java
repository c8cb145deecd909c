/*
 * Supplies BootstrapResponseParser objects by calling the module's no-argument
 * provideBootstrapResponseParser on every get, with no Providers of its own.
 */
package com.amazon.avod.sonarclientsdk.platform;

import dagger.internal.Factory;

import java.util.Objects;

public final class SonarModule_Dagger_ProvideBootstrapResponseParserFactory implements Factory<BootstrapResponseParser> {
    private final SonarModule_Dagger module;

    public SonarModule_Dagger_ProvideBootstrapResponseParserFactory(SonarModule_Dagger module) {
        this.module = module;
    }

    public static Factory<BootstrapResponseParser> create(SonarModule_Dagger module) {
        return new SonarModule_Dagger_ProvideBootstrapResponseParserFactory(module);
    }

    @Override // javax.inject.Provider
    public BootstrapResponseParser get() {
        // requireNonNull makes a null parser fail here with NullPointerException and the quoted
        // message.
        return Objects.requireNonNull(this.module.provideBootstrapResponseParser(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
