/*
 * Holds the process-wide WeblabClientProxy that MobileWeblab reads under mClientProxyLock, plus a
 * latch that MobileWeblab checks first. Until initialize completes, fetches return the debug
 * override's treatment and trigger does nothing.
 */
package com.amazon.avod.experiments;

import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import com.amazon.avod.util.InitializationLatch;

public class WeblabClientProxyProvider {
    public WeblabClientProxy mClientProxy;
    public final InitializationLatch mInitLatch = new InitializationLatch(this);
    public final Object mClientProxyLock = new Object();

    /**
     * Sets the proxy the weblabs read their treatments through; weblabs read before this get
     * their default treatment.
     */
    public void initialize(final WeblabClientProxy clientProxy) {
        mInitLatch.start(30, TimeUnit.SECONDS);
        synchronized (mClientProxyLock) {
            mClientProxy = Preconditions.checkNotNull(clientProxy, "clientProxy");
        }
        // Completed only after the proxy is stored, so a reader that sees the latch initialized
        // finds mClientProxy set.
        mInitLatch.complete();
    }

    public static final class Holder {
        public static final WeblabClientProxyProvider INSTANCE = new WeblabClientProxyProvider();

        private Holder() {
        }
    }
}
