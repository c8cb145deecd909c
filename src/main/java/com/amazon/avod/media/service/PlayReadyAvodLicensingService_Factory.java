/*
 * Dagger factory that creates a PlayReadyAvodLicensingService from a PlaybackSupportEvaluator and
 * a QOSCommunicationService supplied by its two providers.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlayReadyAvodLicensingService_Factory implements Factory {
  public final Provider<PlaybackSupportEvaluator> supportEvaluatorProvider;

  public final Provider<QOSCommunicationService> qosCommunicationServiceProvider;

  public PlayReadyAvodLicensingService_Factory(Provider<PlaybackSupportEvaluator> supportEvaluatorProvider, Provider<QOSCommunicationService> qosCommunicationServiceProvider) {
    this.supportEvaluatorProvider = supportEvaluatorProvider;
    this.qosCommunicationServiceProvider = qosCommunicationServiceProvider;
  }

  @Override
  public Object get() {
    // Each call asks both providers again and returns a new service instance, with no caching
    // between calls.
    return new PlayReadyAvodLicensingService(supportEvaluatorProvider.get(), qosCommunicationServiceProvider.get());
  }
}
