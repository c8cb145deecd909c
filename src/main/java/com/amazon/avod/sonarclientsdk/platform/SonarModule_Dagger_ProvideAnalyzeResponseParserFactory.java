/*
 * Supplies AnalyzeResponseParser objects by calling the module's no-argument
 * provideAnalyzeResponseParser on every get, so whether callers share one parser depends only on
 * that module method.
 */
package com.amazon.avod.sonarclientsdk.platform;

import dagger.internal.Factory;

import java.util.Objects;

public final class SonarModule_Dagger_ProvideAnalyzeResponseParserFactory implements Factory<AnalyzeResponseParser> {
    private final SonarModule_Dagger module;

    public SonarModule_Dagger_ProvideAnalyzeResponseParserFactory(SonarModule_Dagger module) {
        this.module = module;
    }

    public static Factory<AnalyzeResponseParser> create(SonarModule_Dagger module) {
        return new SonarModule_Dagger_ProvideAnalyzeResponseParserFactory(module);
    }

    @Override // javax.inject.Provider
    public AnalyzeResponseParser get() {
        // A null parser fails here with NullPointerException and the quoted message.
        return Objects.requireNonNull(this.module.provideAnalyzeResponseParser(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
