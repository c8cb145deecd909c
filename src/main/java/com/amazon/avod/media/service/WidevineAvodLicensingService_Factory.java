/*
 * Supplies WidevineAvodLicensingService instances for Dagger injection, pulling the evaluator and
 * the QoS service from their providers.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WidevineAvodLicensingService_Factory implements Factory<WidevineAvodLicensingService> {
    public final Provider<PlaybackSupportEvaluator> supportEvaluatorProvider;
    public final Provider<QOSCommunicationService> qosCommunicationServiceProvider;

    public WidevineAvodLicensingService_Factory(Provider<PlaybackSupportEvaluator> supportEvaluatorProvider,
                                                Provider<QOSCommunicationService> qosCommunicationServiceProvider) {
        this.supportEvaluatorProvider = supportEvaluatorProvider;
        this.qosCommunicationServiceProvider = qosCommunicationServiceProvider;
    }

    /**
     * Creates a new service on every call, each with its own V1 and V2 clients, because nothing is
     * cached here.
     */
    @Override
    public WidevineAvodLicensingService get() {
        return new WidevineAvodLicensingService(supportEvaluatorProvider.get(), qosCommunicationServiceProvider.get());
    }
}
