/*
 * Dagger factory that makes a new PlaybackNativeLibrariesLoader on every get() call, each built
 * from the shared context the provider returns at that moment.
 */
package com.amazon.avod.media.framework.libraries;

import com.amazon.avod.media.framework.MediaSystemSharedContext;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlaybackNativeLibrariesLoader_Factory implements Factory<PlaybackNativeLibrariesLoader> {
    public final Provider<MediaSystemSharedContext> sharedContextProvider;

    public PlaybackNativeLibrariesLoader_Factory(Provider<MediaSystemSharedContext> sharedContextProvider) {
        this.sharedContextProvider = sharedContextProvider;
    }

    @Override
    public PlaybackNativeLibrariesLoader get() {
        return new PlaybackNativeLibrariesLoader(sharedContextProvider.get());
    }
}
