/*
 * Dagger factory that creates a new AndroidVideoPlayer on every get(), passing the shared context
 * and QoS communication service taken from its two providers.
 */
package com.amazon.avod.media.playback.android;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.QOSCommunicationService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AndroidVideoPlayer_Factory implements Factory<AndroidVideoPlayer> {
    public final Provider<QOSCommunicationService> qosCommunicationServiceProvider;
    public final Provider<MediaSystemSharedContext> sharedContextProvider;

    public AndroidVideoPlayer_Factory(Provider<MediaSystemSharedContext> sharedContextProvider, Provider<QOSCommunicationService> qosCommunicationServiceProvider) {
        this.sharedContextProvider = sharedContextProvider;
        this.qosCommunicationServiceProvider = qosCommunicationServiceProvider;
    }

    @Override
    public AndroidVideoPlayer get() {
        // The providers are resolved on each call rather than at construction, so each player
        // receives whatever instances they return at that moment.
        return new AndroidVideoPlayer(this.sharedContextProvider.get(), this.qosCommunicationServiceProvider.get());
    }
}
