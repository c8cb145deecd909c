/*
 * Wraps provideMediaEventQueue as a Dagger Factory that resolves the event DAO provider on each
 * get() before calling the module.
 */
package com.amazon.avod.media.events.dagger;

import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.dao.MediaEventDAO;

import dagger.internal.Factory;

import java.util.Objects;

import javax.inject.Provider;

public final class MediaEventModule_Dagger_ProvideMediaEventQueueFactory implements Factory<MediaEventQueue> {
  public final MediaEventModule_Dagger module;

  public final Provider<MediaEventDAO> mediaEventDAOProvider;

  public MediaEventModule_Dagger_ProvideMediaEventQueueFactory(MediaEventModule_Dagger module,
      Provider<MediaEventDAO> mediaEventDAOProvider) {
    this.module = module;
    this.mediaEventDAOProvider = mediaEventDAOProvider;
  }

  @Override
  public MediaEventQueue get() {
    // The module method blocks until the reporting extensions are initialized, and a null queue
    // throws NullPointerException with this message.
    return Objects.requireNonNull(module.provideMediaEventQueue(mediaEventDAOProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }
}
