/*
 * Holds the device properties, identity, session manager and bearer token cache that service
 * clients in one process share. The holder class builds one instance on first access. Each
 * reference field starts null, so it must be assigned before it is read.
 */
package com.amazon.avod;

import com.amazon.avod.http.internal.BearerTokenCache;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.session.ServiceSessionManager;
import com.amazon.avod.util.InitializationLatch;

/**
 * A singleton that stores components shared across service clients in a process.
 */
public class ServiceClientSharedComponents {
    public static class SingletonHolder {
        /**
         * Volatile and not final, so the shared instance can be replaced and other threads see the
         * new reference.
         */
        public static volatile ServiceClientSharedComponents sInstance = new ServiceClientSharedComponents();
    }

    public final InitializationLatch mInitializationLatch;
    public DeviceProperties mDeviceProperties;
    public Identity mIdentity;
    public ServiceSessionManager mServiceSessionManager;
    public BearerTokenCache mTokenCache;

    public ServiceClientSharedComponents() {
        mInitializationLatch = new InitializationLatch(this);
        mDeviceProperties = null;
        mIdentity = null;
        mServiceSessionManager = null;
        mTokenCache = null;
    }
}
