/*
 * Supplies the PlaybackSupportEvaluator binding: each get() asks the module's
 * providePlaybackSupportEvaluator for an evaluator, which takes no inputs, and returns it only if
 * non-null.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;

import dagger.internal.Factory;

import java.util.Objects;

public final class MediaModule_Dagger_ProvidePlaybackSupportEvaluatorFactory
    implements Factory {
  public final MediaModule_Dagger module;

  public MediaModule_Dagger_ProvidePlaybackSupportEvaluatorFactory(MediaModule_Dagger module) {
    this.module = module;
  }

  @Override
  public Object get() {
    PlaybackSupportEvaluator evaluator = module.providePlaybackSupportEvaluator();
    // A null result throws NullPointerException here.
    Objects.requireNonNull(evaluator, "Cannot return null from a non-@Nullable @Provides method");
    return evaluator;
  }
}
