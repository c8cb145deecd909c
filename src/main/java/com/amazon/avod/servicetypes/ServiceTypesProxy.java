package com.amazon.avod.servicetypes;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is a layer of indirection between the service types package and the rest of the code.
 * Calls are forwarded to the delegate once it is initialized.
 **/
@SuppressWarnings("WeakerAccess")
public class ServiceTypesProxy {
    /**
     * Must be assigned before mIsInitialized is set to true. The methods below read it only after
     * seeing the flag, so the reverse order could let a call reach a null delegate.
     */
    public ServiceTypesProxyDelegate mServiceTypesProxyDelegate;

    /** Whether the delegate is ready to handle calls; until then calls are ignored. */
    public AtomicBoolean mIsInitialized = new AtomicBoolean(false);

    /**
     * Sets the delegate, then lets calls through to it.
     */
    public void initialize(@Nonnull final ServiceTypesProxyDelegate delegate) {
        mServiceTypesProxyDelegate = delegate;
        mIsInitialized.set(true);
    }

    /**  Support for the ServiceTraces **/
    public Object beginTrace( @Nonnull final String title ) {
        // Until initialized this returns null instead of a handle. A caller can still pass that
        // null to endTrace, whose parameter is nullable.
        if (!mIsInitialized.get()) {
            return null;
        }
        return mServiceTypesProxyDelegate.beginTrace(title);
    }
    public void endTrace( @Nullable final Object traceHandle ) {
        if (!mIsInitialized.get()) {
            return;
        }
        mServiceTypesProxyDelegate.endTrace( traceHandle );
    }

    /**  Support for the ServiceTraces **/
    public Object beginTrace( @Nonnull final String title, @Nullable final Object cookie ) {
        if (!mIsInitialized.get()) {
            return null;
        }
        return mServiceTypesProxyDelegate.beginTrace( title, cookie );
    }

    /** Support for the ServiceExceptions **/
    public void exception(final Throwable throwable, @Nonnull final String context, @Nullable final Object... args) {
        // Exceptions reported before initialization are dropped, not queued for later delivery.
        if (!mIsInitialized.get()) {
            return;
        }
        mServiceTypesProxyDelegate.exception(throwable, context, args);
    }

    /**
     * INSTANCE is created the first time this holder class is loaded, not when ServiceTypesProxy
     * is loaded.
     */
    public static class SingletonHolder {
        public static final ServiceTypesProxy INSTANCE = new ServiceTypesProxy();
    }

    /**
     * The interface that receives the calls forwarded by {@link ServiceTypesProxy}.
     */
    public interface ServiceTypesProxyDelegate {

        /**
         * Support for the ServiceTraces
         * @return a traceHandle - do not fiddle with this.  Simply pass it along to endTrace.
         */
        Object beginTrace(@Nonnull String title);

        /**
         * Support for the ServiceTraces
         */
        void endTrace(@Nullable final Object traceHandle);

        /**
         * Support for the ServiceTraces
         */
        Object beginTrace(@Nonnull String title, @Nullable Object cookie);

        //--------------- Service Exceptions ---------------

        /**
         * Support for the ServiceExceptions.
         */
        void exception(Throwable throwable, @Nonnull String context, @Nullable Object... args);
    }
}
