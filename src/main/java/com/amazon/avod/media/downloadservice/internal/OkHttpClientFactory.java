/*
 * Single shared holder of two OkHttp clients and of a latch that marks their initialization;
 * readers check the volatile client fields, which stay null until they are set.
 */
package com.amazon.avod.media.downloadservice.internal;

import com.amazon.avod.threading.Watchdog;
import com.amazon.avod.util.InitializationLatch;

import okhttp3.OkHttpClient;

/**
 * Holds the OkHttp clients of the download service. MediaSystem builds them during its
 * initialization when OkHttp is enabled for the download service; while they are null the
 * service falls back to plain connections.
 */
public class OkHttpClientFactory {
    public static final OkHttpClientFactory INSTANCE = new OkHttpClientFactory();

    /**
     * Named latch tied to the shared Watchdog; it marks when the clients are ready.
     */
    public final InitializationLatch mInitializationLatch =
            new InitializationLatch("OkHttpClientFactory:Initialization", Watchdog.SingletonHolder.INSTANCE);
    public final DownloadServiceConfig mDownloadServiceConfig = DownloadServiceConfig.INSTANCE;
    /** Follows redirects. */
    public volatile OkHttpClient mClient;
    /** The same settings as {@link #mClient}, without following redirects. */
    public volatile OkHttpClient mNoRedirectClient;

    /**
     * Private, so INSTANCE is the only instance.
     */
    private OkHttpClientFactory() {
    }
}
