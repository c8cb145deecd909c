package com.amazon.avod.experiments;

import com.amazon.avod.util.InitializationLatch;

public class WeblabClientProxyProvider {
    /**
     * Read and written under mClientProxyLock.
     */
    public WeblabClientProxy mClientProxy;
    public final InitializationLatch mInitLatch = new InitializationLatch(this);
    public final Object mClientProxyLock = new Object();

    public static final class Holder {
        /**
         * Created on first access to Holder, through class initialization.
         */
        public static final WeblabClientProxyProvider INSTANCE = new WeblabClientProxyProvider();

        private Holder() {
        }
    }
}
