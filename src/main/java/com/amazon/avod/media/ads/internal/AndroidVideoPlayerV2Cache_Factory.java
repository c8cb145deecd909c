/*
 * Dagger factory where each get() constructs a new AndroidVideoPlayerV2Cache from the shared media
 * context and QOS service; each instance has its own executor and SimpleCache.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.QOSCommunicationService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AndroidVideoPlayerV2Cache_Factory implements Factory<AndroidVideoPlayerV2Cache>
{
    public final Provider<MediaSystemSharedContext> sharedContextProvider;

    public final Provider<QOSCommunicationService> qosCommunicationServiceProvider;

    public AndroidVideoPlayerV2Cache_Factory(Provider<MediaSystemSharedContext> sharedContextProvider,
            Provider<QOSCommunicationService> qosCommunicationServiceProvider)
    {
        this.sharedContextProvider = sharedContextProvider;
        this.qosCommunicationServiceProvider = qosCommunicationServiceProvider;
    }

    @Override
    public AndroidVideoPlayerV2Cache get()
    {
        return new AndroidVideoPlayerV2Cache(sharedContextProvider.get(), qosCommunicationServiceProvider.get());
    }
}
