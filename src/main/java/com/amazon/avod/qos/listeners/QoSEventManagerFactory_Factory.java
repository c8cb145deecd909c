/*
 * Injection factory whose get() builds a QoSEventManagerFactory from the two providers.
 */
package com.amazon.avod.qos.listeners;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class QoSEventManagerFactory_Factory implements Factory<QoSEventManagerFactory> {
    public final Provider<MediaSystemSharedContext> sharedContextProvider;
    public final Provider<QosEventReporterFactory> qosEventReporterFactoryProvider;

    public QoSEventManagerFactory_Factory(
            final Provider<MediaSystemSharedContext> sharedContextProvider,
            final Provider<QosEventReporterFactory> qosEventReporterFactoryProvider) {
        this.sharedContextProvider = sharedContextProvider;
        this.qosEventReporterFactoryProvider = qosEventReporterFactoryProvider;
    }

    @Override
    public QoSEventManagerFactory get() {
        // Both providers are resolved on every call, and each call constructs a new
        // QoSEventManagerFactory.
        return new QoSEventManagerFactory(sharedContextProvider.get(), qosEventReporterFactoryProvider.get());
    }

}
