/*
 * Dagger factory that builds a MultiNetworkHistoryManager from the context its provider supplies.
 */
package com.amazon.avod.media.framework.network;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MultiNetworkHistoryManager_Factory implements Factory {
    public final Provider<Context> contextProvider;

    public MultiNetworkHistoryManager_Factory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public Object get() {
        // Each call constructs a new manager; nothing is cached here.
        return new MultiNetworkHistoryManager(contextProvider.get());
    }
}
