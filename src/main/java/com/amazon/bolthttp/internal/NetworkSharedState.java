/*
 * Builds the state that network-affinity Commands share: besides the base config, dispatcher and
 * logger, one OkHttpClient, using the configured proxy when set, plus a connectivity checker and a
 * Wi-Fi lock holder.
 */
package com.amazon.bolthttp.internal;

import com.amazon.bolthttp.BoltConfig;
import com.amazon.bolthttp.internal.net.ConnectivityChecker;
import com.amazon.bolthttp.internal.net.WifiLockHolder;

import java.net.Proxy;

import okhttp3.OkHttpClient;

/**
 * Access to the {@link com.amazon.bolthttp.BoltConfig}, {@link Dispatcher}, {@link Logger}
 * and the network helpers for Commands with the network affinity.
 */
public final class NetworkSharedState extends BaseSharedState<Affinity.NetworkAffinity> {
    public final OkHttpClient mOkHttpClient;
    public final ConnectivityChecker mConnectivityChecker;
    public final WifiLockHolder mWifiLockHolder;

    public NetworkSharedState(final Dispatcher dispatcher, final BoltConfig config) {
        // Runs first so mLogger and mConfig exist before the checker and lock holder below read
        // them.
        super(dispatcher, config);

        final OkHttpClient.Builder builder = new OkHttpClient()
                .newBuilder();
        final Proxy proxy = config.mProxy;
        // Without a configured proxy, the builder's proxy is left unset.
        if (proxy != null) {
            builder.proxy(proxy);
        }

        mOkHttpClient = builder.build();
        mConnectivityChecker = new ConnectivityChecker(config, mLogger);
        mWifiLockHolder = new WifiLockHolder(mConfig);
    }
}
