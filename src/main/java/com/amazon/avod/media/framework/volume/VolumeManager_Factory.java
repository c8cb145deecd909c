/*
 * Dagger factory that builds a new VolumeManager on every get, using the Context its provider
 * supplies.
 */
package com.amazon.avod.media.framework.volume;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VolumeManager_Factory implements Factory {
    public final Provider<Context> contextProvider;

    public VolumeManager_Factory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public Object get() {
        return new VolumeManager(this.contextProvider.get());
    }
}
