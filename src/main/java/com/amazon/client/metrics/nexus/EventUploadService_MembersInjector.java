/*
 * Dagger members injector that fills EventUploadService's public mEventsUploader field from a
 * Provider of EventsUploader.
 */
package com.amazon.client.metrics.nexus;

import dagger.MembersInjector;

import java.util.Objects;

import javax.inject.Provider;

public final class EventUploadService_MembersInjector implements MembersInjector<EventUploadService> {
    private final Provider<EventsUploader> mEventsUploaderProvider;

    public EventUploadService_MembersInjector(Provider<EventsUploader> provider) {
        this.mEventsUploaderProvider = provider;
    }

    public static MembersInjector<EventUploadService> create(Provider<EventsUploader> provider) {
        return new EventUploadService_MembersInjector(provider);
    }

    /**
     * A static form of the same injection that takes the provider as an argument and does no null
     * check on the service.
     */
    public static void injectMEventsUploader(EventUploadService eventUploadService, Provider<EventsUploader> provider) {
        eventUploadService.mEventsUploader = provider.get();
    }

    @Override // dagger.MembersInjector
    public void injectMembers(EventUploadService eventUploadService) {
        Objects.requireNonNull(eventUploadService, "Cannot inject members into a null reference");
        // Pulls a value from the provider on every injection; whether that value is shared depends
        // on the provider's scope.
        eventUploadService.mEventsUploader = this.mEventsUploaderProvider.get();
    }
}
