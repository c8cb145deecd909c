/*
 * Dagger factory where each get() builds a new AdUriProxy from whatever the five providers return
 * at that moment. The values are passed in constructor order: download service, file system,
 * executor, QOS service and player cache.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.playback.QOSCommunicationService;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

/**
 * @see com.amazon.avod.media.ads.internal.AdUriProxy
 */
public final class AdUriProxy_Factory implements Factory<AdUriProxy>
{
    public final Provider<DownloadService> downloadServiceProvider;

    public final Provider<FileSystem> fileSystemProvider;

    public final Provider<ExecutorService> executorServiceProvider;

    public final Provider<QOSCommunicationService> qosCommunicationServiceProvider;

    public final Provider<AndroidVideoPlayerV2Cache> androidVideoPlayerV2CacheProvider;

    public AdUriProxy_Factory(Provider<DownloadService> downloadServiceProvider,
            Provider<FileSystem> fileSystemProvider,
            Provider<ExecutorService> executorServiceProvider,
            Provider<QOSCommunicationService> qosCommunicationServiceProvider,
            Provider<AndroidVideoPlayerV2Cache> androidVideoPlayerV2CacheProvider)
    {
        this.downloadServiceProvider = downloadServiceProvider;
        this.fileSystemProvider = fileSystemProvider;
        this.executorServiceProvider = executorServiceProvider;
        this.qosCommunicationServiceProvider = qosCommunicationServiceProvider;
        this.androidVideoPlayerV2CacheProvider = androidVideoPlayerV2CacheProvider;
    }

    @Override
    public AdUriProxy get()
    {
        // Nothing is cached here, so two get() calls produce two proxies, each with its own
        // session and persistent UriProxy.
        return new AdUriProxy(downloadServiceProvider.get(), fileSystemProvider.get(), executorServiceProvider.get(), qosCommunicationServiceProvider.get(), androidVideoPlayerV2CacheProvider.get());
    }
}
