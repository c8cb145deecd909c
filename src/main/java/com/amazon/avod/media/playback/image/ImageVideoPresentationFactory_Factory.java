/*
 * Builds ImageVideoPresentationFactory instances for dependency injection. Three of its four
 * providers are handed over unresolved, so the presentation factory fetches a player, a reporter
 * and a diagnostics controller each time it creates a presentation.
 */
package com.amazon.avod.media.playback.image;

import android.content.Context;

import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ImageVideoPresentationFactory_Factory implements Factory {
  public final Provider<ImageVideoPlayer> playerProvider;

  public final Provider<VideoPresentationEventReporter> presentationReporterProvider;

  public final Provider<ImageVideoPlayerDiagnosticsController> diagControllerProvider;

  public final Provider<Context> contextProvider;

  /**
   * Stores the providers without null checks, so a null provider fails only when get() runs,
   * through the presentation factory's Preconditions checks.
   */
  public ImageVideoPresentationFactory_Factory(
      Provider<ImageVideoPlayer> playerProvider,
      Provider<VideoPresentationEventReporter> presentationReporterProvider,
      Provider<ImageVideoPlayerDiagnosticsController> diagControllerProvider,
      Provider<Context> contextProvider) {  
    this.playerProvider = playerProvider;
    this.presentationReporterProvider = presentationReporterProvider;
    this.diagControllerProvider = diagControllerProvider;
    this.contextProvider = contextProvider;
  }

  /**
   * Each call builds a new factory, and only the Context is resolved here.
   */
  @Override
  public Object get() {    return new ImageVideoPresentationFactory(playerProvider, presentationReporterProvider, diagControllerProvider, contextProvider.get());  }
}
