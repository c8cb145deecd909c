/*
 * Dagger factory that builds an ImageVideoPlayer from the shared media context; the context is
 * fetched from its provider on each get, and every call returns a new player.
 */
package com.amazon.avod.media.playback.image;

import com.amazon.avod.media.framework.MediaSystemSharedContext;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ImageVideoPlayer_Factory implements Factory<ImageVideoPlayer> {
  public final Provider<MediaSystemSharedContext> sharedContextProvider;

  public ImageVideoPlayer_Factory(Provider<MediaSystemSharedContext> sharedContextProvider) {
    this.sharedContextProvider = sharedContextProvider;
  }

  @Override
  public ImageVideoPlayer get() {
    return new ImageVideoPlayer(sharedContextProvider.get());
  }
}
