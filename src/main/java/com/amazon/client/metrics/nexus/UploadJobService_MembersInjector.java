/*
 * Dagger members injector that fills UploadJobService.mEventsUploader from a provider. Each
 * injection calls get() on the provider, so whether instances share one uploader depends on how
 * that binding is scoped.
 */
package com.amazon.client.metrics.nexus;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UploadJobService_MembersInjector implements MembersInjector<UploadJobService> {
  private final Provider<EventsUploader> mEventsUploaderProvider;

  public UploadJobService_MembersInjector(Provider<EventsUploader> mEventsUploaderProvider) {
    this.mEventsUploaderProvider = mEventsUploaderProvider;
  }

  public static MembersInjector<UploadJobService> create(Provider<EventsUploader> mEventsUploaderProvider) {
    return new UploadJobService_MembersInjector(mEventsUploaderProvider);
  }

  @Override
  public void injectMembers(UploadJobService instance) {
    // A null target fails fast with a message instead of failing at the field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mEventsUploader = mEventsUploaderProvider.get();
  }

  public static void injectMEventsUploader(UploadJobService instance, Provider<EventsUploader> mEventsUploaderProvider) {
    instance.mEventsUploader = mEventsUploaderProvider.get();
  }
}
