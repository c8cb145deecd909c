/*
 * Hands Dagger a SonarFeedbackResponseParser by calling the module's no-argument
 * provideSonarFeedbackResponseParser on each get(), and turns a null result into a
 * NullPointerException.
 */
package com.amazon.avod.sonarclientsdk.platform;

import dagger.internal.Factory;

import java.util.Objects;

public final class SonarModule_Dagger_ProvideSonarFeedbackResponseParserFactory implements Factory<SonarFeedbackResponseParser> {
  private final SonarModule_Dagger module;

  public SonarModule_Dagger_ProvideSonarFeedbackResponseParserFactory(SonarModule_Dagger module) {
    this.module = module;
  }

  @Override
  public SonarFeedbackResponseParser get() {
    // Nothing is kept between calls, so two get() calls mean two calls to the module method.
    return Objects.requireNonNull(module.provideSonarFeedbackResponseParser(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SonarFeedbackResponseParser> create(SonarModule_Dagger module) {
    return new SonarModule_Dagger_ProvideSonarFeedbackResponseParserFactory(module);
  }
}
